package com.dratevio.clubtotalgaz.Web.Sevice;

import android.content.Context;

public final class VersionService_
    extends VersionService
{

    private Context context_;

    private VersionService_(Context context) {
        context_ = context;
        init_();
    }

    public static VersionService_ getInstance_(Context context) {
        return new VersionService_(context);
    }

    private void init_() {
        appContext = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
