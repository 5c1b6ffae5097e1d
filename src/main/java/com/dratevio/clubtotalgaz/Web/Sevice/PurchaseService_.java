package com.dratevio.clubtotalgaz.Web.Sevice;

import android.content.Context;

public final class PurchaseService_
    extends PurchaseService
{

    private Context context_;

    private PurchaseService_(Context context) {
        context_ = context;
        init_();
    }

    public static PurchaseService_ getInstance_(Context context) {
        return new PurchaseService_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
