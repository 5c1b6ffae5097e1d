/*
 * Combines a GPS and a network ProviderLocationTracker and registers itself as the listener of
 * both, so every provider fix passes through onUpdate. onUpdate decides whether the fix replaces
 * lastLoc and forwards the accepted fixes to this tracker's own listener. start and stop are
 * guarded by isRunning, so repeated calls do nothing. getLocation reads the providers' fresh fixes
 * directly, while getPossiblyStaleLocation prefers the fix chosen in onUpdate.
 */
package com.dratevio.clubtotalgaz.Utils;

import android.content.Context;
import android.location.Location;

/**
 * Tracks the GPS and the network providers together and keeps the better of their fixes: the
 * more accurate one, or the newer one when the other is older than a minute.
 */
public class FallbackLocationTracker implements LocationTracker, LocationTracker.LocationUpdateListener {

    /**
     * 60,000 ms. A fix arriving more than this after the kept one replaces it even if it is less
     * accurate.
     */
    private static final long NEWER_AFTER = 1000 * 60;

    private final ProviderLocationTracker gps;
    private final ProviderLocationTracker net;

    private Location lastLoc;
    private long lastTime;
    private boolean isRunning;
    private LocationUpdateListener listener;

    public FallbackLocationTracker(Context context) {
        gps = new ProviderLocationTracker(context, ProviderLocationTracker.ProviderType.GPS);
        net = new ProviderLocationTracker(context, ProviderLocationTracker.ProviderType.NETWORK);
    }

    @Override
    public void start() {
        if (isRunning) {
            return;
        }
        gps.start(this);
        net.start(this);
        isRunning = true;
    }

    @Override
    public void start(LocationUpdateListener locationTrackerListener) {
        start();
        // The listener is replaced even when start() returned early because the tracker was
        // already running.
        listener = locationTrackerListener;
    }

    @Override
    public void stop() {
        if (isRunning) {
            gps.stop();
            net.stop();
            isRunning = false;
            // stop drops the listener but keeps lastLoc, so after a restart the old fix is still
            // returned and still compared against.
            listener = null;
        }
    }

    @Override
    public boolean hasLocation() {
        return gps.hasLocation() || net.hasLocation();
    }

    @Override
    public Location getLocation() {
        // A fresh GPS fix wins over the network one whatever their accuracy, and lastLoc is not
        // consulted here.
        Location location = gps.getLocation();
        if (location == null) {
            location = net.getLocation();
        }
        return location;
    }

    @Override
    public boolean hasPossiblyStaleLocation() {
        return getPossiblyStaleLocation() != null;
    }

    /**
     * The best fix received since start(), else the GPS fix, else the network fix.
     */
    @Override
    public Location getPossiblyStaleLocation() {
        if (lastLoc != null) {
            return lastLoc;
        }
        Location location = gps.getPossiblyStaleLocation();
        if (location == null) {
            location = net.getPossiblyStaleLocation();
        }
        return location;
    }

    @Override
    public void onUpdate(Location oldLoc, long oldTime, Location newLoc, long newTime) {
        // Example: the kept fix has 20 m accuracy at t=0. A 30 m fix at t=30 s is neither more
        // accurate nor over a minute newer, so it is dropped. The same fix at t=70 s passes, since
        // 70000 > 60000.
        boolean update = lastLoc == null
                || newLoc.getAccuracy() < lastLoc.getAccuracy()
                || newTime - lastTime > NEWER_AFTER;
        if (update) {
            if (listener != null) {
                // The listener gets the previously kept fix as oldLoc, so oldLoc is null on the
                // first accepted update.
                listener.onUpdate(lastLoc, lastTime, newLoc, newTime);
            }
            lastLoc = newLoc;
            lastTime = newTime;
        }
    }
}
