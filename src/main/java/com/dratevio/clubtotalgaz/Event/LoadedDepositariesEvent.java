package com.dratevio.clubtotalgaz.Event;

import com.dratevio.clubtotalgaz.Web.Entity.Deposit;

/**
 * Holds an array of Deposit entities and an optional integer code, which getRequestCode returns.
 */
public class LoadedDepositariesEvent {
    private int code;
    private Deposit[] depositaries;

    /**
     * Leaves code at 0, so getRequestCode returns 0 for events built this way.
     */
    public LoadedDepositariesEvent(Deposit[] depositaries) {
        this.depositaries = depositaries;
    }

    public LoadedDepositariesEvent(int code, Deposit[] depositaries) {
        this.code = code;
        this.depositaries = depositaries;
    }

    public int getRequestCode() {
        return code;
    }

    public Deposit[] getDepositaries() {
        return depositaries;
    }
}
