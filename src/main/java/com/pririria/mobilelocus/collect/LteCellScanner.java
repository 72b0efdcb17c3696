/*
 * Turns LTE cell-info updates from TelephonyManager into one JSON record per update, covering the
 * serving cell and its neighbours, and passes it to addRecord. On API 17 and later, start
 * subscribes to cell-info updates and posts a one-shot LteListenRetry. If no non-empty list has
 * arrived by then, the retry re-subscribes for location events, and the location callback pulls
 * getAllCellInfo itself. Both routes end in reportCellInfo. The retry reads telephony, listener
 * and hasCellInfo directly, so it shares state with this scanner.
 */
package com.pririria.mobilelocus.collect;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the serving LTE cell and its neighbours under the "e" tag. Cell info needs API 17, so
 * older devices only get location callbacks, which are ignored.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class LteCellScanner extends CollectorBase {
	private class LteCellLocationListener extends PhoneStateListener {

		@Override
		public void onCellLocationChanged(CellLocation location) {
			// getAllCellInfo is there from API 17 only, so older devices record nothing here.
			if (!isLteNetwork() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return;
			reportCellInfo(telephony.getAllCellInfo());
		}
	}
	/**
	 * This listener inherits the location callback, so it still records cells after the retry
	 * switches its events to cell location.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private class LteCellInfoListener extends LteCellLocationListener {

		@Override
		public void onCellInfoChanged(List<CellInfo> list) {
			// The flag is set only for a non-empty list, and it is what stops LteListenRetry from
			// falling back.
			if (list != null && list.size() > 0) hasCellInfo = true;
			reportCellInfo(list);
		}
	}
	final TelephonyManager telephony;
	final PhoneStateListener listener;
	/**
	 * The listener callback writes this flag, and LteListenRetry reads it later on the Handler's
	 * thread.
	 */
	boolean hasCellInfo = false;
	
	
	LteCellScanner(Context context) {
		super(context, "e", 60000);
		
		telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			listener = new LteCellInfoListener();
		} else {
			listener = new LteCellLocationListener();
		}
	}
	
	@Override
	void start() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			telephony.listen(listener, PhoneStateListener.LISTEN_CELL_INFO);
			// new Handler() binds to the calling thread's Looper, so start must run on a thread
			// that has one.
			final Handler handler = new Handler();
			final Runnable listenRetry = new LteListenRetry(this);
			// The check runs once, maxAgeMillis after start, and is not rescheduled.
			handler.postDelayed(listenRetry, maxAgeMillis);
		} else {
			telephony.listen(listener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS|PhoneStateListener.LISTEN_CELL_LOCATION);
		}
	}
	
	@Override
	void stop() {
		telephony.listen(listener,PhoneStateListener.LISTEN_NONE);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void reportCellInfo(List<CellInfo> list) {
		if (list == null || list.size() == 0) return;

		
		
		JSONObject js = null;
		JSONObject jsr = new JSONObject();
		JSONArray neighbors = new JSONArray();
		// This random key is kept only when no registered LTE cell is in the list, so such records
		// never share a key.
		String cellId = String.valueOf(Math.random());
		for (CellInfo info : list) {
			
			if (info instanceof CellInfoLte) {
				
				CellInfoLte cellInfo = (CellInfoLte)info;
				final CellIdentityLte identity = cellInfo.getCellIdentity();
				final CellSignalStrengthLte signal = cellInfo.getCellSignalStrength();
				try {
					// The registered cell fills the top-level fields. If several entries are
					// registered, the last one's values overwrite the earlier ones.
					if (cellInfo.isRegistered()) {
						jsr.put("l", identity.getTac());
						jsr.put("c", identity.getCi());
						jsr.put("p", identity.getPci());
						jsr.put("e", telephony.getNetworkType());
						jsr.put("x", signal.getDbm());
						if (signal.getTimingAdvance() != CellInfo.UNAVAILABLE) jsr.put("a", signal.getTimingAdvance());
						// For example, CI 12345 and TAC 678 give the key "12345,678".
						cellId = String.valueOf(identity.getCi()) + "," + String.valueOf(identity.getTac());
					} else {
						// A neighbour gets only the fields that are not UNAVAILABLE.
						js = new JSONObject();
						if (identity.getTac()!=CellInfo.UNAVAILABLE) js.put("l", identity.getTac());
						if (identity.getCi()!=CellInfo.UNAVAILABLE) js.put("c", identity.getCi());
						if (identity.getPci()!=CellInfo.UNAVAILABLE) js.put("p", identity.getPci());
						if (signal.getDbm() != CellInfo.UNAVAILABLE) js.put("x", signal.getDbm());
						// An entry with every field unavailable is dropped.
						if (js.length()>0) neighbors.put(js);
					}
					
				} catch (JSONException e) {
				}
			}
		}

		try {
			// "b" is added only when at least one neighbour survived.
			if (neighbors.length()>0) jsr.put("b", neighbors);
		} catch (JSONException e) {
		}
		

		
		addRecord(cellId, jsr);
	}
	
	private boolean isLteNetwork() {
		boolean isLte = false;

		switch (telephony.getNetworkType()) {

		case TelephonyManager.NETWORK_TYPE_LTE:
			isLte = true;
			break;
		}

		return isLte;
	}
}
