package com.dratevio.clubtotalgaz.Exception;

/**
 * Checked exception with only a message, so callers must catch or declare it.
 */
public class TransactionNotFoundException extends Exception {
    public TransactionNotFoundException(String detailMessage) {
        super(detailMessage);
    }
}
