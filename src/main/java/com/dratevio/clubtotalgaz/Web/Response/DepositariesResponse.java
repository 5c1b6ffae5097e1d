/*
 * Response with the common code and message plus an array of depots, which stays null unless
 * filled.
 */
package com.dratevio.clubtotalgaz.Web.Response;

import com.dratevio.clubtotalgaz.Web.Entity.Deposit;

public class DepositariesResponse extends SimpleResponse {

    private Deposit[] deposits;

    public Deposit[] getDeposits() {
        return deposits;
    }
}
