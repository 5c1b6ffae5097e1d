package com.dratevio.clubtotalgaz.Exception;

/**
 * Checked exception with only a message, so callers must catch or declare it.
 */
public class NotAllowedOrderException extends Exception {
    public NotAllowedOrderException(String detailMessage) {
        super(detailMessage);
    }
}
