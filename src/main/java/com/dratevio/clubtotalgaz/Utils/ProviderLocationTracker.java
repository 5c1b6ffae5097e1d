/*
 * Wraps one LocationManager provider. start registers this object as the LocationListener.
 * onLocationChanged stamps each fix with its arrival time and hands the old and new fixes to the
 * optional listener. The has/get methods read that stored fix, with a five-minute freshness limit.
 * stop unregisters and drops the listener but keeps the fix until the next start clears it.
 */
package com.dratevio.clubtotalgaz.Utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Tracks the location reported by one provider of the LocationManager. Updates arrive on the
 * looper of the thread that called start().
 */
public class ProviderLocationTracker implements LocationListener, LocationTracker {

    /**
     * A fix older than this no longer counts for hasLocation()/getLocation().
     */
    private static final long MAX_AGE = 1000 * 60 * 5;
    /**
     * Update throttles passed to requestLocationUpdates: at least 10,000 ms and 10 m between
     * reports.
     */
    private static final long MIN_UPDATE_TIME = 1000 * 10;
    private static final float MIN_UPDATE_DISTANCE = 10;

    public enum ProviderType {
        NETWORK,
        GPS
    }

    private final LocationManager locationManager;
    private final String provider;

    private Location lastLocation;
    private long lastTime;
    private boolean isRunning;
    private LocationUpdateListener listener;

    public ProviderLocationTracker(Context context, ProviderType type) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only NETWORK picks the network provider; any other value, GPS included, picks the GPS
        // provider.
        if (type == ProviderType.NETWORK) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            provider = LocationManager.GPS_PROVIDER;
        }
    }

    @Override
    public void start() {
        if (isRunning) {
            return;
        }
        isRunning = true;
        // Clearing the fix here keeps a fix from an earlier run from counting as current.
        lastLocation = null;
        lastTime = 0;
        // The platform throws SecurityException here if the app lacks location permission.
        locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, this);
    }

    @Override
    public void start(LocationUpdateListener locationTrackerListener) {
        start();
        listener = locationTrackerListener;
    }

    @Override
    public void stop() {
        if (isRunning) {
            locationManager.removeUpdates(this);
            isRunning = false;
            listener = null;
        }
    }

    @Override
    public boolean hasLocation() {
        // Example: a fix stored at 1,000,000 ms still counts at 1,300,000 ms, since 300,000 ≤
        // MAX_AGE, but not one ms later.
        return lastLocation != null && System.currentTimeMillis() - lastTime <= MAX_AGE;
    }

    @Override
    public Location getLocation() {
        if (!hasLocation()) {
            return null;
        }
        return lastLocation;
    }

    @Override
    public boolean hasPossiblyStaleLocation() {
        return getPossiblyStaleLocation() != null;
    }

    /**
     * The last fix received since start(), else the provider's last known fix.
     */
    @Override
    public Location getPossiblyStaleLocation() {
        if (lastLocation != null) {
            return lastLocation;
        }
        // The last known fix may be of any age and may be null if the provider has none.
        return locationManager.getLastKnownLocation(provider);
    }

    @Override
    public void onLocationChanged(Location newLoc) {
        // Age is measured from arrival on this device, not from the fix's own timestamp.
        long now = System.currentTimeMillis();
        if (listener != null) {
            // The previous fix is null on the first update after start.
            listener.onUpdate(lastLocation, lastTime, newLoc, now);
        }
        lastLocation = newLoc;
        lastTime = now;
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
