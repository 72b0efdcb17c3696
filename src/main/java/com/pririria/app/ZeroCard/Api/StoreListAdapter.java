package com.pririria.app.ZeroCard.Api;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * CardListAdapter for the store picker, with a filter that keeps the rows whose "storeName"
 * contains the typed text (ignoring case); empty text shows every row again.
 */
public class StoreListAdapter extends CardListAdapter implements Filterable {
	private final List<? extends Map<String, ?>> allStores;
	private Filter nameFilter;

	public StoreListAdapter(Context context, List<? extends Map<String, ?>> data, int itemLayoutId, String[] keys, int[] viewIds) {
		super(context, data, itemLayoutId, keys, viewIds);
		// Keep the full list, because filtering replaces only data. That way empty text can bring
		// every row back.
		allStores = data;
	}

	@Override
	public Filter getFilter() {
		if (nameFilter == null) {
			nameFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// The text is trimmed and lower-cased once, so " ap" matches "Apple".
					String text = constraint == null ? "" : constraint.toString().trim().toLowerCase();
					List<Map<String, ?>> shown = new ArrayList<Map<String, ?>>();
					// performFiltering runs on a worker thread, so it iterates over a copy of the
					// list.
					for (Map<String, ?> store : new ArrayList<Map<String, ?>>(allStores)) {
						Object name = store.get("storeName");
						if (text.length() == 0 || (name != null && name.toString().toLowerCase().contains(text))) {
							shown.add(store);
						}
					}
					FilterResults results = new FilterResults();
					results.values = shown;
					results.count = shown.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// publishResults runs on the UI thread; the list shows the new data after
					// notifyDataSetChanged.
					data = (List<Map<String, ?>>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return nameFilter;
	}
}
