/*
 * A single instance per process, created from the application context. connect keeps the newest of
 * the enabled providers' last known fixes and registers this listener with each of them, with
 * updates delivered on the main looper; every later update replaces the stored location, whatever
 * its provider. disconnect unregisters the listener. Until a location is known, both getters
 * return 0.
 */
package hu.dravatec.cmadvertisement.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Keeps the last known position from the platform's LocationManager while connected. Without
 * the location permission it stays at 0, 0.
 */
public class LocationHelper implements LocationListener {

    private static LocationHelper sInstance;
    private final LocationManager mLocationManager;
    private Location mLocation;

    private LocationHelper(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationHelper getInstance(Context context) {
        if (sInstance == null) {
            // Only the first call's context is used; later calls return the same instance.
            sInstance = new LocationHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public void connect() {
        try {
            for (String provider : mLocationManager.getProviders(true)) {
                Location last = mLocationManager.getLastKnownLocation(provider);
                // The newer fix wins by time: fixes from two providers at times 1000 and 2000 keep
                // the one at 2000.
                if (last != null && (mLocation == null || last.getTime() > mLocation.getTime())) {
                    mLocation = last;
                }
                // Updates come at most every 60 seconds or 100 metres, on the main thread.
                mLocationManager.requestLocationUpdates(provider, 60000, 100, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // The exception ends the loop at the provider that threw; any fix read before it is
            // kept.
            CMALog.log("LocationHelper", "No location permission");
        }
    }

    public void disconnect() {
        mLocationManager.removeUpdates(this);
    }

    public double getLatitude() {
        return mLocation != null ? mLocation.getLatitude() : 0;
    }

    public double getLongitude() {
        return mLocation != null ? mLocation.getLongitude() : 0;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Replaces the stored fix without comparing time or accuracy.
        mLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
