/*
 * Asks the query/c path about one cell and keeps the answer for the caller to read after the
 * request has run. onResponse fills a fresh CellInfo2 from single-letter keys, onError sets it
 * back to null, and getCell returns whichever of the two ran last, or null before either runs.
 */
package com.pririria.mobilelocus;

import android.content.Context;

import com.pririria.cell.JsonRequest;

import org.json.JSONObject;

class CellQueryRequest extends JsonRequest {
	private int cid;
	private CellInfo2 cell;

	public CellQueryRequest(Context context, String identifier, int cid) {
		super(context, "l.geoquery.example", "query/c");

		this.cid = cid;

		JSONObject json = new JSONObject();
		try {
			// The identifier string is sent under key cellInfo. cid is stored but not sent.
			json.put("cellInfo", identifier);
			send(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onError(int code) {
		cell = null;
	}

	/**
	 * A missing key yields NaN for a coordinate and 0 for an integer field, as those are the
	 * defaults of optDouble and optInt.
	 */
	protected void onResponse(JSONObject json) {

		cell = new CellInfo2();
		cell.latitude = json.optDouble("a");
		cell.longitude = json.optDouble("o");
		cell.accuracy = json.optInt("A");
		cell.range.min = json.optInt("L");
		cell.range.max = json.optInt("H");
		cell.level = json.optInt("m");
	}

	public CellInfo2 getCell() {
		return cell;
	}
}
