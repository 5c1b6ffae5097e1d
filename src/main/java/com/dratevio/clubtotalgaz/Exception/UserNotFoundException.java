package com.dratevio.clubtotalgaz.Exception;

/**
 * Checked exception with only a message, so callers must catch or declare it.
 */
public class UserNotFoundException extends Exception {
    public UserNotFoundException(String detailMessage) {
        super(detailMessage);
    }
}
