package com.dratevio.clubtotalgaz.Event;

public class ErrorEvent {
    //Posted when a call fails, with a message for the user
    private String message;

    public ErrorEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
