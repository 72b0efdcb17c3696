package com.pririria.mobilelocus;

class RefreshTask implements Runnable {
	final LocationProvider resolver;

	RefreshTask(LocationProvider resolver) {
		this.resolver = resolver;
	}

	public void run() {
		// Reads pendingLocation at run time, not when the task was queued.
		LocationProvider.postLocation(resolver, resolver.pendingLocation);
	}
}
