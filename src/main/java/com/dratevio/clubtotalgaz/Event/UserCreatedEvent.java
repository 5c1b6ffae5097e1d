package com.dratevio.clubtotalgaz.Event;

public class UserCreatedEvent {
    //Posted after a User has been created on the server
    private String message;
    private int requestCode;

    public UserCreatedEvent(String message, int requestCode) {
        this.message = message;
        this.requestCode = requestCode;
    }

    public String getMessage() {
        return message;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
