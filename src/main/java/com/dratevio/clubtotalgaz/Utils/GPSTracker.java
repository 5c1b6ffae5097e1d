package com.dratevio.clubtotalgaz.Utils;

import android.content.Context;

/**
 * Only keeps the context it is given. Screens build it in field initialisers, before the
 * activity has a base context, so the constructor asks the context for nothing.
 */
public class GPSTracker {

    private final Context context;

    public GPSTracker(Context context) {
        this.context = context;
    }
}
