package com.dratevio.clubtotalgaz.Exception;

/**
 * Checked exception with only a message, so callers must catch or declare it.
 */
public class EmptyFieldException extends Exception {

    public EmptyFieldException(String detailMessage) {
        super(detailMessage);
    }
}
