package com.dratevio.clubtotalgaz.Exception;

/**
 * Checked exception with only a message, so callers must catch or declare it.
 */
public class DuplicatedTagException extends Exception {
    public DuplicatedTagException(String detailMessage) {
        super(detailMessage);
    }
}
