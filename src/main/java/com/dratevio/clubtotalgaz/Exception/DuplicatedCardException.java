package com.dratevio.clubtotalgaz.Exception;

/**
 * Checked exception with only a message, so callers must catch or declare it.
 */
public class DuplicatedCardException extends Exception {

    public DuplicatedCardException(String detailMessage) {
        super(detailMessage);
    }
}
