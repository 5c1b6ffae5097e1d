package com.dratevio.clubtotalgaz.Event;

import com.dratevio.clubtotalgaz.Web.Response.ErrorMessage;

/**
 * Wraps one ErrorMessage object, set by the constructor and readable only through getErrors.
 */
public class UserCreationFailedEvent {
    private ErrorMessage errors;

    public UserCreationFailedEvent(ErrorMessage errors) {
        this.errors = errors;
    }

    public ErrorMessage getErrors() {
        return errors;
    }
}
