package com.dratevio.clubtotalgaz.Event;

import com.dratevio.clubtotalgaz.Model.User;

/**
 * Mutable holder for a request code, an emitter string and a User. The constructor fills all
 * three, and each can be replaced later through its setter.
 */
public class UserFoundEvent {
    //Posted after a User has been found
    private int code;
    private String emitter;

    private User user;

    public UserFoundEvent(int code, String emitter, User user) {
        this.code     = code;
        this.emitter  = emitter;
        this.user     = user;
    }

    /**
     * Returns the code field, though its matching setter is named setCode rather than
     * setRequestCode.
     */
    public int getRequestCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getEmitter() {
        return emitter;
    }

    public void setEmitter(String emitter) {
        this.emitter = emitter;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
