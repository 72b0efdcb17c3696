package com.pririria.app.ZeroCard.Api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.MembershipCard.Cards;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardListAdapterTest {
	/**
	 * keys and ids are parallel arrays: the value under keys[i] binds to the view ids[i], so both
	 * must keep the same length and order.
	 */
	private final String[] keys = {"storePicture", "storeName", "storeNote", "listIconTouch", "specialIcon", "newIcon"};
	private final int[] ids = {R.id.ImageView_StorePicture, R.id.TextView_StoreName, R.id.TextView_Note, R.id.RelativeLayout_MembershipList, R.id.ImageView_SpecialIcon, R.id.ImageView_NewIcon};

	/** The card list row as MembershipCardList fills it, and a value an ImageCallback hands in later. */
	@Test
	public void valuesBindByTheirKind() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] clicked = {false};
		HashMap<String, Object> row = new HashMap<String, Object>();
		// A Bitmap value becomes the ImageView's drawable.
		row.put("storePicture", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		row.put("storeName", "晨光咖啡");
		// A listener value is set as the view's click listener.
		row.put("listIconTouch", new View.OnClickListener() {
			public void onClick(View v) { clicked[0] = true; }
		});
		// Visibility is given as text, with or without the "View." prefix.
		row.put("specialIcon", "View.INVISIBLE");
		row.put("newIcon", "GONE");
		final ImageCallback.ImageResult[] later = new ImageCallback.ImageResult[1];
		// The second row copies the first and changes only the picture and the special icon.
		HashMap<String, Object> second = new HashMap<String, Object>(row);
		// An ImageCallback value is handed a result to fill later instead of supplying a picture
		// now.
		second.put("storePicture", new ImageCallback() {
			public void load(ImageResult result) { later[0] = result; }
		});
		second.put("specialIcon", "VISIBLE");

		CardListAdapter adapter = new CardListAdapter(activity, Arrays.asList(row, second), R.layout.s00_membership_card_listitem, keys, ids);
		View view = adapter.getView(0, null, null);
		assertNotNull(((ImageView) view.findViewById(R.id.ImageView_StorePicture)).getDrawable());
		assertEquals("晨光咖啡", ((TextView) view.findViewById(R.id.TextView_StoreName)).getText().toString());
		// no note: an empty, hidden text
		assertEquals(View.INVISIBLE, view.findViewById(R.id.TextView_Note).getVisibility());
		assertEquals(View.INVISIBLE, view.findViewById(R.id.ImageView_SpecialIcon).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.ImageView_NewIcon).getVisibility());
		view.findViewById(R.id.RelativeLayout_MembershipList).performClick();
		assertTrue(clicked[0]);

		// the same row view reused for the second row
		view = adapter.getView(1, view, null);
		ImageView picture = (ImageView) view.findViewById(R.id.ImageView_StorePicture);
		assertEquals(View.VISIBLE, view.findViewById(R.id.ImageView_SpecialIcon).getVisibility());
		// The reused view's bitmap from the first row must be cleared; otherwise it would show
		// until the callback fires.
		assertNull(picture.getDrawable());
		// setImage with a resource id fills the picture through the kept result.
		later[0].setImage(R.drawable.card_mycard);
		assertNotNull(picture.getDrawable());
	}

	/** The screen passed as Context binds first when it is a ValueBinder; false leaves the value to the adapter. */
	@Test
	public void theScreenBindsFirst() {
		// The activity is passed to the adapter as its Context, which is how it becomes the
		// binder.
		BinderActivity activity = Robolectric.buildActivity(BinderActivity.class).setup().get();
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("storeName", "綠野超市");
		row.put("storeNote", "會員");
		// storeNote is set here, so the note view is bound by the adapter with its text.
		View view = new CardListAdapter(activity, Arrays.asList(row), R.layout.s00_membership_card_listitem, keys, ids).getView(0, null, null);
		assertEquals("<綠野超市>", ((TextView) view.findViewById(R.id.TextView_StoreName)).getText().toString());
		assertEquals("會員", ((TextView) view.findViewById(R.id.TextView_Note)).getText().toString());
	}

	public static class BinderActivity extends Activity implements CardListAdapter.ValueBinder {
		public boolean setViewValue(View view, Object data, String text) {
			// Returning false for every other view leaves that view to the adapter's own binding.
			if (view.getId() != R.id.TextView_StoreName)
				return false;
			((TextView) view).setText("<" + text + ">");
			return true;
		}
	}

	/** The store picker's filter keeps the names holding the typed text; no text shows all again. */
	@Test
	public void storeFilterMatchesWithinNames() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<HashMap<String, Object>> stores = new ArrayList<HashMap<String, Object>>();
		for (String name : new String[] {"晨光咖啡", "綠野超市", "咖啡工廠"}) {
			HashMap<String, Object> store = new HashMap<String, Object>();
			store.put("storeName", name);
			stores.add(store);
		}
		final StoreListAdapter adapter = new StoreListAdapter(activity, stores, R.layout.s00_membership_card_store_listitem,
				new String[] {"storeName"}, new int[] {R.id.TextView_StoreName});
		// Filtering finishes asynchronously, so until waits for the count to change.
		adapter.getFilter().filter("咖啡");
		Cards.until(() -> adapter.getCount() == 2);
		// Matching is anywhere within the name: 晨光咖啡 ends with the text and 咖啡工廠 starts with it.
		// Input order is kept, so index 1 is the third store.
		assertEquals("咖啡工廠", ((TextView) adapter.getView(1, null, null).findViewById(R.id.TextView_StoreName)).getText().toString());
		adapter.getFilter().filter("");
		Cards.until(() -> adapter.getCount() == 3);
	}
}
