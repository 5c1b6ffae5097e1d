package com.dratevio.clubtotalgaz.Event;

import com.dratevio.clubtotalgaz.Model.User;

/**
 * Holds one User, fixed by the constructor and readable only through getUser.
 */
public class UserLoggedEvent {

    //Event after a successfull login

    private User user;

    public UserLoggedEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

}
