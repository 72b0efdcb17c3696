/*
 * Handler task behind LocationResolver.showLocation; it delivers the resolver's pendingLocation
 * through dispatchLocation while holding the resolver's lock.
 */
package com.pririria.mobilelocus;

class ResolverFlushTask implements Runnable {
    final LocationResolver resolver;

    ResolverFlushTask(LocationResolver resolver) {
        this.resolver = resolver;
    }

    public void run() {
        synchronized (this.resolver) {
            this.resolver.dispatchLocation(resolver.pendingLocation);
        }
    }
}
