package com.dratevio.clubtotalgaz.Event;

public class UserCreatedEvent {
    //Posted after a User has been created on the server
    private String message;

    public UserCreatedEvent(String message, int requestCode) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
