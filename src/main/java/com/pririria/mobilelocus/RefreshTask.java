/*
 * Runnable that passes the provider's pendingLocation to LocationProvider.postLocation when it
 * runs.
 */
package com.pririria.mobilelocus;

class RefreshTask implements Runnable {
	final LocationProvider provider;

	RefreshTask(LocationProvider provider) {
		this.provider = provider;
	}

	public void run() {
		LocationProvider.postLocation(provider, provider.pendingLocation);
	}
}
