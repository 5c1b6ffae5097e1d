package com.dratevio.clubtotalgaz.Event;

import com.dratevio.clubtotalgaz.Model.User;

import java.util.List;

/**
 * Holds a list of users, kept by reference rather than copied, plus an optional integer code.
 */
public class UsersListingEvent {
    private List<User> users;
    private int code;

    /**
     * With this constructor, code keeps its default of 0.
     */
    public UsersListingEvent(List<User> users) {
        this.users = users;
    }

    public UsersListingEvent(List<User> users, int code) {
        this.users = users;
        this.code = code;
    }

    public int getRequestCode() {
        return code;
    }

    public List<User> getUsers() {
        return users;
    }
}
