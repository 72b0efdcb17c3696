package com.pririria.app.ZeroCard.Api;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * List and grid adapter in the shape of SimpleAdapter: each row map's value under keys[i] is bound
 * to the view viewIds[i] of the item layout. When the Context is a ValueBinder or a
 * CouponViewBinder it sees every value first; false leaves the value to the rules in bindValue.
 */
public class CardListAdapter extends BaseAdapter {

	/**
	 * Binds one value itself and returns true, or returns false for the adapter's own rules.
	 */
	public interface ValueBinder {
		/**
		 * data is the raw map value and may be null; textRepresentation is its toString, or "" for
		 * null.
		 */
		boolean setViewValue(View view, Object data, String textRepresentation);
	}

	public interface CouponViewBinder {
		boolean setViewValue(View view, Object data, String textRepresentation);
	}

	protected final Context context;
	protected List<? extends Map<String, ?>> data;
	private final int itemLayoutId;
	private final String[] keys;
	private final int[] viewIds;
	private final LayoutInflater inflater;

	public CardListAdapter(Context context, List<? extends Map<String, ?>> data, int itemLayoutId, String[] keys, int[] viewIds) {
		this.context = context;
		this.data = data;
		this.itemLayoutId = itemLayoutId;
		this.keys = keys;
		this.viewIds = viewIds;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the list is filtered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is rebound for every key, but a view that bindValue leaves alone keeps
		// the state of the row it showed before.
		View row = convertView != null ? convertView : inflater.inflate(itemLayoutId, parent, false);
		Map<String, ?> item = data.get(position);
		for (int i = 0; i < keys.length; i++) {
			View view = row.findViewById(viewIds[i]);
			// Keys whose view is not in the item layout are skipped.
			if (view != null) {
				Object value = item.get(keys[i]);
				String text = value == null ? "" : value.toString();
				boolean bound = false;
				// A Context that implements both interfaces is asked only as a ValueBinder.
				if (context instanceof ValueBinder) {
					bound = ((ValueBinder) context).setViewValue(view, value, text);
				} else if (context instanceof CouponViewBinder) {
					bound = ((CouponViewBinder) context).setViewValue(view, value, text);
				}
				if (!bound) {
					bindValue(view, value, text);
				}
			}
		}
		return row;
	}

	/**
	 * Listener: set on the view. "View.VISIBLE", "VISIBLE", "View.INVISIBLE", "INVISIBLE",
	 * "View.GONE", "GONE": the view's visibility. Bitmap: the image. Integer: the image resource of
	 * an ImageView, the text of a TextView, else the background. ImageCallback: its later image.
	 * Other values: the text of a TextView. A missing value empties an ImageView and empties and
	 * hides a TextView (a badge with no count); other views keep theirs.
	 */
	private void bindValue(final View view, Object value, String text) {
		if (value instanceof View.OnClickListener) {
			view.setOnClickListener((View.OnClickListener) value);
			return;
		}
		// Both "View.GONE" and "GONE" match. Only String values count, so another object whose
		// toString reads "GONE" is bound as text.
		String visibility = text.startsWith("View.") ? text.substring(5) : text;
		if (value instanceof String && (visibility.equals("VISIBLE") || visibility.equals("INVISIBLE") || visibility.equals("GONE"))) {
			view.setVisibility(visibility.equals("VISIBLE") ? View.VISIBLE : visibility.equals("INVISIBLE") ? View.INVISIBLE : View.GONE);
		} else if (value instanceof ImageCallback) {
			// The row view may be reused for another row before the image arrives; the tag tells.
			view.setTag(value);
			if (view instanceof ImageView) {
				((ImageView) view).setImageDrawable(null);
			}
			final Object loader = value;
			((ImageCallback) value).load(new ImageCallback.ImageResult() {
				@Override
				public void setImage(Object image) {
					if (view.getTag() == loader) {
						// The late image goes through the same rules, so a null image empties an
						// ImageView. It may also arrive synchronously, inside load.
						bindValue(view, image, image == null ? "" : image.toString());
					}
				}
			});
		} else if (view instanceof ImageView) {
			if (value instanceof Bitmap) {
				((ImageView) view).setImageBitmap((Bitmap) value);
			} else if (value instanceof Integer) {
				((ImageView) view).setImageResource((Integer) value);
			} else {
				((ImageView) view).setImageDrawable(null);
			}
		} else if (view instanceof TextView) {
			((TextView) view).setText(text);
			// INVISIBLE rather than GONE, so the row keeps its layout when there is no value.
			view.setVisibility(value == null ? View.INVISIBLE : View.VISIBLE);
		} else if (value instanceof Integer) {
			// Only views that are neither an ImageView nor a TextView get an Integer as their
			// background.
			view.setBackgroundResource((Integer) value);
		}
	}
}
