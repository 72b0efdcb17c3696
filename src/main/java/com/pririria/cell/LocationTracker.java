/*
 * Tracks GPS for a set of LocationCallback objects: the first added callback registers for GPS
 * updates at 1 s and 10 m, and removing the last one unregisters. Each location becomes a
 * GeoPoint2 passed to every callback, while GPS status and provider events keep gpsFixed current.
 * A new callback receives the latest fix at once, before it is added.
 */
package com.pririria.cell;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.pririria.mobilelocus.LocationCallback;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Helper class for tracking GPS and changes to location, status, provider, etc
 */

public class LocationTracker implements GpsStatus.Listener, LocationListener {

    private Context context;
    /**
     * Each tracker keeps its own manager, so one tracker's stop leaves the others' in place.
     */
    private LocationManager locationManager = null;
    private boolean gpsFixed = false;
    private long lastFixTime = 0;
    private Location lastLocation = null;
    private GeoPoint2 lastGpsFix = null;
    /**
     * Holds LocationCallback objects; being a set, adding the same callback twice keeps one entry.
     */
    private HashSet callbacks = new HashSet();
    /**
     * Tested by startTracking and stopTracking so that repeated calls register or unregister only
     * once.
     */
    private boolean tracking = false;

    public LocationTracker(Context context) {
        this.context = context;
    }

    private void notifyCallbacks(GeoPoint2 location) {
        // A copy, so a callback may remove itself while it is told.
        for (LocationCallback cb: new HashSet<LocationCallback>(callbacks)) {
            cb.onLocation(location);
        }
    }

    private synchronized void startTracking() {
        if (!tracking) {
            // The flag is set before the permission check, so without ACCESS_FINE_LOCATION the
            // tracker still counts as started. Later addCallback calls then do not register again
            // until every callback has been removed.
            tracking = true;
            // Resetting to 0 closes the 3-second window in onGpsStatusChanged until the first
            // location arrives.
            lastFixTime = 0;
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                int perm = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                if (perm == PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, this);
                    locationManager.addGpsStatusListener(this);
                }
            } else {
                gpsFixed = false;
            }
        }
    }

    private synchronized void stopTracking() {
        if (tracking) {
            tracking = false;
            gpsFixed = false;
            int perm = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (perm == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(this);
                locationManager.removeGpsStatusListener(this);
            }
            // Cleared so that onGpsStatusChanged treats late satellite events as no fix.
            locationManager = null;
        }
    }

    public GeoPoint2 getLastGpsFix() {
        return lastGpsFix;
    }

    public void addCallback(LocationCallback cb) {
        // A new callback is told the last fix before it joins the set, so it gets that fix once
        // instead of waiting for the next GPS update.
        if (lastGpsFix != null) {
            cb.onLocation(lastGpsFix);
        }
        callbacks.add(cb);
        startTracking();
    }

    public void removeCallback(LocationCallback cb) {
        callbacks.remove(cb);
        // Removing an unknown callback from an empty set also runs stopTracking, which does
        // nothing unless tracking is on.
        if (callbacks.size() == 0) {
            stopTracking();
        }
    }


    public boolean isGpsFixed() {
        return gpsFixed;
    }

    /**
     * @see android.location.GpsStatus.Listener#onGpsStatusChanged(int)
     */
    public void onGpsStatusChanged(int event) {
        switch(event) {
        case GpsStatus.GPS_EVENT_STOPPED:
            gpsFixed = false;
            break;
        case GpsStatus.GPS_EVENT_FIRST_FIX:
            gpsFixed = true;
            break;
        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            if (locationManager == null) {
                gpsFixed = false;
                break;
            }
            GpsStatus gpsStatus = locationManager.getGpsStatus(null);
            Iterable<GpsSatellite> gpsSats = gpsStatus.getSatellites();
            int usedInFix = 0;
            Iterator<GpsSatellite> iter = gpsSats.iterator();
            while(iter.hasNext()) {
                GpsSatellite sat = iter.next();
                if (sat.usedInFix()) {
                    usedInFix++;
                }
            }
            // Counts as fixed when at least three satellites were used, or when a location came in
            // under 3000 ms ago; for example, two satellites plus a location 1,200 ms earlier
            // still count as fixed.
            gpsFixed = usedInFix >= 3 || System.currentTimeMillis() - lastFixTime < 3000;
            break;
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        // Recorded before the check, so even rejected locations keep the fix window in onGpsStatusChanged
        // open.
        lastFixTime = System.currentTimeMillis();
        // An exact 0 latitude or longitude is treated as no location: the stored fix is cleared
        // and callbacks receive null.
        if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
            lastLocation = null;
            lastGpsFix = null;
            notifyCallbacks(null);
        } else {
            lastLocation = location;
            lastGpsFix = new GeoPoint2(location.getLatitude(), location.getLongitude(),
                    (int)location.getAccuracy(), (int)location.getAltitude(), 1);
            // The setters get the uncast altitude, accuracy and bearing, while the constructor got
            // them truncated to int.
            lastGpsFix.setAltitude(location.getAltitude());
            lastGpsFix.setAccuracy(location.getAccuracy());
            lastGpsFix.setBearing(location.getBearing());

            notifyCallbacks(lastGpsFix);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extra) {
        switch(status) {
        case LocationProvider.OUT_OF_SERVICE:
            gpsFixed = false;
            break;
        case LocationProvider.TEMPORARILY_UNAVAILABLE:
            gpsFixed = false;
            break;
        // A provider reported AVAILABLE counts as fixed even before any satellite event.
        case LocationProvider.AVAILABLE:
            gpsFixed = true;
            break;
        }

    }
}
