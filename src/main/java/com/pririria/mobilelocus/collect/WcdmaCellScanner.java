/*
 * Records the serving WCDMA cell and its neighbours as JSON records tagged "w". There are two
 * routes. On API 18 and later, cell-info callbacks, and location callbacks that poll
 * getAllCellInfo, feed reportCellInfo. On older devices, the location callback builds the record
 * from GsmCellLocation, the last signal strength seen and getNeighboringCellInfo. start picks the
 * route and, on newer devices, posts a WcdmaListenRetry. That retry reads hasCellInfo and, if it
 * is still false, switches the listener to signal-strength and location events.
 */
package com.pririria.mobilelocus.collect;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WcdmaCellScanner extends CollectorBase {
	/**
	 * This listener is used alone before API 18. It caches the signal strength from one callback
	 * so the location callback can attach it.
	 */
	private class WcdmaCellLocationListener extends PhoneStateListener {
		/**
		 * 0 means no GSM signal reading has arrived yet, and "x" is then omitted.
		 */
		int signalDbm = 0;

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			int asu = signalStrength.getGsmSignalStrength();
			if (signalStrength.isGsm()) {
				// Converts the GSM ASU value with dBm = -113 + 2*asu, floored at -110. For
				// example, asu 10 gives -93, and asu 0 and the unknown asu 99 give -110.
				signalDbm = asu <= 31 && -113 + 2 * asu > -110 ? -113 + 2
						* asu : -110;
			}
		}

		@Override
		public void onCellLocationChanged(CellLocation location) {
			// Events are ignored unless the current network type is one that isWcdmaNetwork
			// accepts.
			if (!isWcdmaNetwork())
				return;
			if (location instanceof GsmCellLocation) {
				try {
					// From API 18 the location event only triggers a full cell-info read, so the
					// fallback route also reaches reportCellInfo.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						reportCellInfo(telephony.getAllCellInfo());
					} else {
						JSONObject js = new JSONObject();
						JSONArray neighbors = new JSONArray();
	
						GsmCellLocation gcl = (GsmCellLocation) location;
						// The key keeps the trailing comma, and unknown values stay as -1. For
						// example, CID 4321 and LAC 20 give "4321,20,".
						String cellid = String.valueOf(gcl.getCid()) + ","
								+ String.valueOf(gcl.getLac()) + ",";
						
						int lac = gcl.getLac();
						int cid = gcl.getCid();
						if (lac != -1)
							js.put("l", lac);
						if (cid != -1)
							js.put("c", cid);
						int psc = gcl.getPsc();
						if (psc != -1)
							js.put("p", psc);
						if (signalDbm != 0)
							js.put("x", signalDbm);
	
						js.put("e", telephony.getNetworkType());
						final List<NeighboringCellInfo> neighCells = telephony
								.getNeighboringCellInfo();
						if (neighCells != null) {
							for (final NeighboringCellInfo neighbor : neighCells) {
								final int cellId = neighbor.getCid();
								final int neighborLac = neighbor.getLac();
								final JSONObject jsonNeigh = new JSONObject();
								if (neighborLac != -1)
									jsonNeigh.put("l", neighborLac);
								if (cellId != -1)
									jsonNeigh.put("c", cellId);
								int rssi = neighbor.getRssi();
				
								if (rssi != NeighboringCellInfo.UNKNOWN_RSSI)
									jsonNeigh.put("x", -113 + 2 * rssi);
								jsonNeigh.put("e", neighbor.getNetworkType());
								// "e" is always present, so a neighbour is kept only if it has at
								// least one more field.
								if (jsonNeigh.length() > 1)
									neighbors.put(jsonNeigh);
							}
						}
						if (neighbors.length() > 0)
							js.put("b", neighbors);
	
						addRecord(cellid, js);
					}
				} catch (JSONException e) {
				}
			}

			// The base PhoneStateListener callback still runs after a record has been written.
			super.onCellLocationChanged(location);
		}
	}

	/**
	 * This listener inherits the location callback, so the retry's switch to location events still
	 * produces records.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private class WcdmaCellInfoListener extends WcdmaCellLocationListener {

		@Override
		public void onCellInfoChanged(List<CellInfo> list) {
			reportCellInfo(list);
		}
	}

	final TelephonyManager telephony;
	final PhoneStateListener listener;
	boolean hasCellInfo = false;

	WcdmaCellScanner(Context context) {
		super(context, "w", 60000);

		telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			listener = new WcdmaCellInfoListener();
		} else {
			listener = new WcdmaCellLocationListener();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void reportCellInfo(List<CellInfo> list) {
		// Lists arriving while the phone is not on a WCDMA network are dropped without setting
		// hasCellInfo.
		if (list == null || !isWcdmaNetwork() || list.size() == 0)
			return;

		JSONObject js = null;
		JSONObject jsr = new JSONObject();
		JSONArray neighbors = new JSONArray();
		// The random key stays only when no registered WCDMA cell is found, so such records get
		// distinct keys.
		String cellId = String.valueOf(Math.random());
		for (CellInfo info : list) {
			// Any non-empty list on a WCDMA network sets the flag, even if it holds no WCDMA
			// entries, and that cancels the retry's fallback.
			hasCellInfo = true;
			if (info instanceof CellInfoWcdma) {

				CellInfoWcdma cellInfo = (CellInfoWcdma) info;
				final CellIdentityWcdma identity = cellInfo.getCellIdentity();
				final CellSignalStrengthWcdma signal = cellInfo
						.getCellSignalStrength();
				try {
					// If several entries are registered, the last one's values overwrite the
					// earlier ones in jsr.
					if (cellInfo.isRegistered()) {
						jsr.put("l", identity.getLac());
						jsr.put("c", identity.getCid());
						jsr.put("p", identity.getPsc());
						jsr.put("x", signal.getDbm());
						jsr.put("e", telephony.getNetworkType());
						cellId = String.valueOf(identity.getCid()) + ","
								+ String.valueOf(identity.getLac());
					} else {
						js = new JSONObject();
						if (identity.getLac() != CellInfo.UNAVAILABLE)
							js.put("l", identity.getLac());
						if (identity.getCid() != CellInfo.UNAVAILABLE)
							js.put("c", identity.getCid());
						if (identity.getPsc() != CellInfo.UNAVAILABLE)
							js.put("p", identity.getPsc());
						if (signal.getDbm() != CellInfo.UNAVAILABLE)
							js.put("x", signal.getDbm());
						if (js.length() > 0)
							neighbors.put(js);
					}

				} catch (JSONException e) {
				}
			}
		}

		try {
			// Unlike the legacy route, "b" is written here even when the array is empty.
			jsr.put("b", neighbors);
		} catch (JSONException e) {
		}

		addRecord(cellId, jsr);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void enableCellInfoUpdates() {
		// The cell-info subscription replaces whatever event set this listener had before.
		telephony.listen(listener, PhoneStateListener.LISTEN_CELL_INFO);

	}

	private boolean isWcdmaNetwork() {
		boolean isWcdma = false;

		// Only these five network types count as WCDMA; every other type returns false.
		switch (telephony.getNetworkType()) {

		case TelephonyManager.NETWORK_TYPE_UMTS:

		case TelephonyManager.NETWORK_TYPE_HSDPA:

		case TelephonyManager.NETWORK_TYPE_HSPA:

		case TelephonyManager.NETWORK_TYPE_HSUPA:

		case TelephonyManager.NETWORK_TYPE_HSPAP:
			isWcdma = true;
			break;
		}

		return isWcdma;
	}

	@Override
	void start() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			enableCellInfoUpdates();
			final Handler handler = new Handler();
			final Runnable listenRetry = new WcdmaListenRetry(this);
			// If hasCellInfo is still false after maxAgeMillis, WcdmaListenRetry replaces the
			// cell-info subscription with signal-strength and location events.
			handler.postDelayed(listenRetry, maxAgeMillis);
		} else {
			telephony
					.listen(
							listener,
							PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
									| PhoneStateListener.LISTEN_CELL_LOCATION);
		}
	}

	@Override
	void stop() {
		telephony.listen(listener, PhoneStateListener.LISTEN_NONE);
	}
}
