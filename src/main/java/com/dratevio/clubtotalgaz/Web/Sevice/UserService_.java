package com.dratevio.clubtotalgaz.Web.Sevice;

import android.content.Context;

public final class UserService_
    extends UserService
{

    private Context context_;

    private UserService_(Context context) {
        context_ = context;
        init_();
    }

    public static UserService_ getInstance_(Context context) {
        return new UserService_(context);
    }

    private void init_() {
        rootContext = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
