package com.dratevio.clubtotalgaz.Event;

import com.dratevio.clubtotalgaz.Model.User;

public class DriverLoggedEvent {
    //Event after a driver has logged in

    private User user;

    /**
     * No null check, so subscribers get whatever User was passed.
     */
    public DriverLoggedEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
