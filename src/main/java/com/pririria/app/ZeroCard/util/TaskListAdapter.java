package com.pririria.app.ZeroCard.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pririria.app.ZeroCard.Api.CardListAdapter;

import java.util.List;
import java.util.Map;

/**
 * CardListAdapter for rows of more than one layout: each row map names its layout under
 * "resource". Rows are made afresh, so no value of an earlier row stays on a view.
 */
public class TaskListAdapter extends CardListAdapter {
	private final LayoutInflater inflater;

	public TaskListAdapter(Context context, List<? extends Map<String, ?>> data, String[] keys, int[] viewIds) {
		super(context, data, 0, keys, viewIds);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int resource = (Integer) data.get(position).get("resource");
		return super.getView(position, inflater.inflate(resource, parent, false), parent);
	}
}
