package com.dratevio.clubtotalgaz.Repository;

import android.content.Context;

import com.dratevio.clubtotalgaz.Web.Sevice.UserService_;

public final class UserRepository_
        extends UserRepository {

    private Context context_;

    private UserRepository_(Context context) {
        context_ = context;
        init_();
    }

    public static UserRepository_ getInstance_(Context context) {
        return new UserRepository_(context);
    }

    private void init_() {
        rootContext = context_;
        userService = UserService_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
