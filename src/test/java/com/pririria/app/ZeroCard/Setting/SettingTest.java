package com.pririria.app.ZeroCard.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.MembershipCard.Cards;
import com.pririria.app.ZeroCard.ZeroCardMenu;
import com.pririria.app.ZeroCard.database.MembershipCardDatabase;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The settings hub, backup and restore, the theme. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingTest {
	private LocalServer server;
	private Application app;

	@Before
	public void start() throws Exception {
		server = LocalServer.start();
		app = Cards.app();
	}

	@After
	public void stop() {
		server.stop();
		// Clears the scan image so a later CaptureActivity reads no file from this test.
		System.clearProperty(CaptureActivity.IMAGE_SETTING);
	}

	/** From the menu; the theme screen comes back to a new hub, Back to a new menu. */
	@Test
	public void hubOpensBackupAndTheme() throws Exception {
		ZeroCardMenu menu = Cards.open(ZeroCardMenu.class, null);
		menu.findViewById(R.id.RelativeLayout_Setting).performClick();
		Setting setting = Cards.next(menu, Setting.class);
		setting.findViewById(R.id.Button_Data).performClick();
		Cards.next(setting, SettingData.class);
		// The backup screen opens on top; the hub stays open under it.
		assertFalse(setting.isFinishing());
		setting.findViewById(R.id.Button_Style).performClick();
		// The theme screen replaces the hub, which the style screen opens again on Finish.
		assertTrue(setting.isFinishing());
		SettingStyle style = Cards.next(setting, SettingStyle.class);
		// The theme click started only the style screen.
		assertEquals(null, shadowOf(setting).getNextStartedActivity());

		// With theme s01 the second style row is hidden and only style 01 can be picked.
		AppConfig.setLoginZerocardTheme(app, "s01");
		style = Cards.open(SettingStyle.class, null);
		assertEquals(View.GONE, style.findViewById(R.id.RelativeLayout_Style02).getVisibility());
		style.findViewById(R.id.RelativeLayout_Style01).performClick();
		style.findViewById(R.id.Button_Finish).performClick();
		assertEquals("s01", AppConfig.getLayoutStyle(app));
		setting = Cards.next(style, Setting.class);
		setting.findViewById(R.id.ImageButton_Back).performClick();
		Cards.next(setting, ZeroCardMenu.class);
	}

	/** The hub saves the cards under a password; the backup QR code, scanned, brings them back. */
	@Test
	public void backupSavedIsRestoredFromItsQrCode() throws Exception {
		Cards.insert(Cards.card("A0001", "晨光咖啡", "2901010001"));
		Cards.insert(Cards.card("10000", "巷口健身房", "77"));
		// Stored with the cards, so the restore must bring it back too.
		AppConfig.setEReceiptNumber(app, "/ABC1234");
		Setting setting = Cards.open(Setting.class, null);
		setting.findViewById(R.id.Button_Backup).performClick();
		((EditText) Cards.dialog().findViewById(R.id.EditText_Password)).setText("1234");
		Cards.press(AlertDialog.BUTTON_POSITIVE);
		Cards.until(() -> "資料備份成功！".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

		SettingDataPrint print = Cards.open(SettingDataPrint.class, null);
		assertNotNull(((ImageView) print.findViewById(R.id.ImageView_QrcodePicture)).getDrawable());
		String pid = DialogHelper.getDeviceId(app);
		// The backup's QR code encodes the device id; 200 by 200 modules, black where a bit is
		// set.
		BitMatrix code = new QRCodeWriter().encode(pid, BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++)
				image.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
		File file = File.createTempFile("backup", ".png");
		ImageIO.write(image, "png", file);
		// The scanner reads this file through the property instead of a camera.
		System.setProperty(CaptureActivity.IMAGE_SETTING, file.getPath());

		// Removes card 1 and clears the e-receipt number, so only the restore can bring both back.
		new MembershipCardDatabase(app).open().deleteCard(1);
		AppConfig.setEReceiptNumber(app, "");
		SettingDataScan scan = Cards.open(SettingDataScan.class, null);
		CaptureActivity scanner = Cards.open(CaptureActivity.class, shadowOf(scan).peekNextStartedActivityForResult().intent);
		Cards.returnTo(scan, scanner);
		((EditText) Cards.dialog().findViewById(R.id.EditText_Password)).setText("1234");
		Cards.press(AlertDialog.BUTTON_POSITIVE);
		// The scan view shows again once the restore has ended.
		Cards.until(() -> scan.findViewById(R.id.RelativeLayout_Scan) != null && scan.findViewById(R.id.RelativeLayout_Scan).getVisibility() == View.VISIBLE);
		assertEquals("A0001 2901010001 |10000 77 |", Cards.saved());
		assertEquals("/ABC1234", AppConfig.getEReceiptNumber(app));
	}
}
