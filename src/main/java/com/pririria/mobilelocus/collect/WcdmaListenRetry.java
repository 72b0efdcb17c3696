package com.pririria.mobilelocus.collect;

import android.telephony.PhoneStateListener;

class WcdmaListenRetry implements Runnable {

	final WcdmaCellScanner scanner;
	
	/**
	 * Keeps the scanner so the check can read hasCellInfo and reuse the same listener.
	 */
	WcdmaListenRetry(WcdmaCellScanner scanner) {
		this.scanner = scanner;		
	}
	
	@Override
	public void run() {
		// Fall back to cell location updates when no cell info has arrived
		if (scanner.hasCellInfo) return;
		
		// Reusing the listener object replaces the LISTEN_CELL_INFO registration with these flags.
		scanner.telephony.listen(scanner.listener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS|PhoneStateListener.LISTEN_CELL_LOCATION);	
		
	}

}
