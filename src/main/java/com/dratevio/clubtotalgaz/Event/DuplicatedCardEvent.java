/*
 * Holds one message string, set by the constructor and never changed afterwards.
 */
package com.dratevio.clubtotalgaz.Event;

public class DuplicatedCardEvent {
    private String message;

    public DuplicatedCardEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
