package com.dratevio.clubtotalgaz.Utils;

import android.location.Location;

/**
 * Track the device's location. Can use the hasLocation() method to see if a
 * value has been obtained yet. Call the stop() method to stop listening for updates.
 */
public interface LocationTracker {
    /**
     * Start listening for location updates.
     * @param locationTrackerListener An anonymous class that will be called when an
     *                                update is received from the tracker.
     */
    void start(LocationUpdateListener locationTrackerListener);

    void start();

    void stop();

    boolean hasLocation();

    Location getLocation();

    boolean hasPossiblyStaleLocation();

    Location getPossiblyStaleLocation();

    interface LocationUpdateListener {
        void onUpdate(Location oldLoc, long oldTime, Location newLoc, long newTime);
    }
}
