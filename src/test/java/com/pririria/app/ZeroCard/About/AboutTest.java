package com.pririria.app.ZeroCard.About;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.MembershipCard.Cards;
import com.pririria.app.ZeroCard.ZeroCardMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu's About tile shows the app's name and version. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Test
	public void aboutShowsNameAndVersion() {
		// Copies the store database before the menu opens, as the other screen tests do.
		Cards.app();
		ZeroCardMenu menu = Cards.open(ZeroCardMenu.class, null);
		menu.findViewById(R.id.RelativeLayout_About).performClick();
		About about = Cards.next(menu, About.class);
		assertEquals("ZeroCard", ((TextView) about.findViewById(R.id.TextView_AppName)).getText().toString());
		// The version text is compared literally, so changing the shown text breaks this line.
		assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.TextView_Version)).getText().toString());
	}
}
