package com.dratevio.clubtotalgaz.Web.Sevice;

import android.content.Context;

public final class LoginService_
    extends LoginService
{

    private Context context_;

    private LoginService_(Context context) {
        context_ = context;
        init_();
    }

    public static LoginService_ getInstance_(Context context) {
        return new LoginService_(context);
    }

    private void init_() {
        rootContext = context_;
        appContext = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
