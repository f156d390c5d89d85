/*
 * At construction it subscribes to updates from GPS if that is enabled, otherwise from the network
 * provider, delivered on the main looper. The latest fix is seeded with the provider's last known
 * location. onLocationChanged replaces the fix and posts it through NotificationCenter. The
 * manager keeps this listener registered until stopUsingGPS removes it.
 */
package hu.dravatec.om.ctsadvertismentview.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Follows the position from GPS or the network provider, whichever is enabled, and posts
 * "locationChanged" with each new fix.
 */
public class LocationUtils implements LocationListener {

    /**
     * Updates are requested at intervals of at least 60 s and only for moves of at least 10 m.
     */
    private static final long MIN_TIME_MS = 60000;
    private static final float MIN_DISTANCE_M = 10;

    private final LocationManager locationManager;
    private boolean gpsEnabled;
    private boolean canGetLocation;
    private Location location;

    public LocationUtils(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        String provider = gpsEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // When neither provider is enabled nothing is registered, canGetLocation stays false and
        // getLocation returns null.
        if (gpsEnabled || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            try {
                // A missing permission throws here before location or canGetLocation is set, so
                // both keep their defaults.
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                location = locationManager.getLastKnownLocation(provider);
                canGetLocation = true;
            } catch (SecurityException e) {
                Log.i("LocationUtils", "No location permission");
            }
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isGPSEnabled() {
        return gpsEnabled;
    }

    public void stopUsingGPS() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        // The field is stored before posting, so code reacting to the notification that calls
        // getLocation sees this fix.
        location = newLocation;
        NotificationCenter.postNotification(this, "locationChanged", newLocation);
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
