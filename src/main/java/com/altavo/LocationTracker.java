/*
 * Registers itself with the platform LocationManager on start and unregisters on stop; each update
 * only triggers the listener, which then reads the position from elsewhere. start and stop must be
 * called on the same instance, since removal matches this exact listener object.
 */
package com.altavo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Asks the GPS for a fix every interval milliseconds while started and tells its listener of each
 * one; the listener reads the position the meter keeps.
 */
public class LocationTracker implements LocationListener {

    /** Hears each fix of the tracker. */
    public interface Listener {
        void onLocationChanged();
    }

    private final long intervalMs;
    private Listener listener;

    public LocationTracker(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        // Needs MyApp.onCreate to have run, as getAppContext reads the application instance.
        LocationManager manager = (LocationManager) MyApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            // A minimum distance of 0 makes updates time-driven only; the main looper delivers
            // them on the UI thread.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, 0, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Without location permission the request is dropped with a breadcrumb and start
            // returns normally, so the caller gets no positions and no error.
            DebugLog.logBreadcrumb("I=LocationTracker no permission");
        }
    }

    public void stop() {
        ((LocationManager) MyApp.getAppContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (listener != null) {
            listener.onLocationChanged();
        }
    }
}
