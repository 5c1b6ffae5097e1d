package com.dratevio.clubtotalgaz.Repository;

import android.content.Context;

public final class OfflineRepository_
    extends OfflineRepository
{

    private Context context_;

    private OfflineRepository_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Builds a new instance on every call; no instance is shared.
     */
    public static OfflineRepository_ getInstance_(Context context) {
        return new OfflineRepository_(context);
    }

    private void init_() {
    }

    /**
     * Replaces the held context and runs init_ again.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
