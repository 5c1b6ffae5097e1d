/*
 * Carries a message and an optional integer request code, both read back through getters.
 */
package com.dratevio.clubtotalgaz.Event;

public class DuplicatedTagEvent {
    private String message;
    private int requestCode;

    public DuplicatedTagEvent(String message, int requestCode) {
        this.message = message;
        this.requestCode = requestCode;
    }

    /**
     * With this constructor, requestCode keeps its default of 0.
     */
    public DuplicatedTagEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
