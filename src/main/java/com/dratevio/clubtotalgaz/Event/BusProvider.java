package com.dratevio.clubtotalgaz.Event;

import com.squareup.otto.Bus;

public class BusProvider {
    /**
     * Holds the single global event bus
     */

    public static final Bus BUS = new Bus();

    /**
     * Always returns the same Bus, so every poster and subscriber share it.
     */
    public static Bus getInstance(){
        return BUS;
    }
}
