package com.pririria.app.ZeroCard.EReceipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.MembershipCard.Cards;
import com.pririria.app.ZeroCard.ZeroCardMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/** The e-receipt carrier barcode, added by typing or scanning, shown and deleted; the menu reads it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EReceiptTest {
	/**
	 * Clears the scanner's image setting so no later test's scanner reads this test's file.
	 */
	@After
	public void clear() {
		System.clearProperty(CaptureActivity.IMAGE_SETTING);
	}

	@Test
	public void typedNumberIsShownThenDeleted() {
		Application app = Cards.app();
		ZeroCardMenu menu = Cards.open(ZeroCardMenu.class, null);
		menu.findViewById(R.id.RelativeLayout_EReceipt).performClick();
		EReceiptAdd add = Cards.next(menu, EReceiptAdd.class);
		add.findViewById(R.id.LinearLayout_AddManual).performClick();
		((EditText) Cards.dialog().findViewById(R.id.EditText)).setText("/ABC1234");
		// Confirming saves the typed number and opens the content screen.
		Cards.press(AlertDialog.BUTTON_POSITIVE);
		EReceiptContent content = Cards.next(add, EReceiptContent.class);
		assertEquals("/ABC1234", ((TextView) content.findViewById(R.id.TextView_BarcodeNumber)).getText().toString());
		// the menu now opens the receipt itself
		menu.findViewById(R.id.RelativeLayout_EReceipt).performClick();
		// Once a number is saved, the menu starts the content screen instead of the add screen.
		Cards.next(menu, EReceiptContent.class);

		content.findViewById(R.id.Button_Delete).performClick();
		// Confirming the delete finishes the screen and resets the saved number to "".
		Cards.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(content.isFinishing());
		assertEquals("", AppConfig.getEReceiptNumber(app));
	}

	/** A number its format cannot draw (a full-width digit) is told, and the blank barcode does not enlarge. */
	@Test
	public void undrawableNumberIsTold() {
		// The number is saved directly, so the content screen opens without the add screen.
		AppConfig.setEReceiptNumber(Cards.app(), "/ABC１２３");
		EReceiptContent content = Cards.open(EReceiptContent.class, null);
		assertEquals(content.getString(R.string.e_receipt_fail), ShadowToast.getTextOfLatestToast());
		// When the barcode is not drawn, no click listener is set, so tapping cannot enlarge it.
		assertFalse(content.findViewById(R.id.LinearLayout_Barcode).hasOnClickListeners());
	}

	@Test
	public void scannedNumberKeepsItsFormat() throws Exception {
		Application app = Cards.app();
		// The code is drawn into a 400 by 100 PNG: set bits become black (0) and the rest white.
		BitMatrix code = new Code128Writer().encode("/XYZ9876", BarcodeFormat.CODE_128, 400, 100);
		BufferedImage image = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 100; y++)
				image.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
		File file = File.createTempFile("receipt", ".png");
		ImageIO.write(image, "png", file);
		// CaptureActivity decodes the file named by this property.
		System.setProperty(CaptureActivity.IMAGE_SETTING, file.getPath());

		EReceiptAdd add = Cards.open(EReceiptAdd.class, null);
		add.findViewById(R.id.LinearLayout_AddAutomatic).performClick();
		// The scanner opens with the exact intent that the add screen started for a result.
		CaptureActivity scanner = Cards.open(CaptureActivity.class, shadowOf(add).peekNextStartedActivityForResult().intent);
		// Handing the result back stores the number together with the format the scanner read.
		Cards.returnTo(add, scanner);
		// The scanned format is kept under zxing's name, CODE_128, while card() below saves
		// CODE-128.
		assertEquals("/XYZ9876 CODE_128", AppConfig.getEReceiptNumber(app) + " " + AppConfig.getEReceiptBarcodeFormat(app));
		Cards.next(add, EReceiptContent.class);
	}
}
