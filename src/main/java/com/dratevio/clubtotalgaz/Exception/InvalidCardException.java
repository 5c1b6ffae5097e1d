package com.dratevio.clubtotalgaz.Exception;

/**
 * Checked exception with only a message, so callers must catch or declare it.
 */
public class InvalidCardException extends Exception {

    public InvalidCardException(String detailMessage) {
        super(detailMessage);
    }
}
