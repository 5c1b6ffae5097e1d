/*
 * Mutable holder for a Ville array and an integer code. Unlike LoadedDepositariesEvent and
 * LoadedTypesEvent, its constructor takes the array first and the code second.
 */
package com.dratevio.clubtotalgaz.Event;

import com.dratevio.clubtotalgaz.Model.Ville;

public class LoadedVillesEvent {
    private int code;
    private Ville[] villes;

    public LoadedVillesEvent(Ville[] villes, int code) {
        this.code   = code;
        this.villes = villes;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Ville[] getVilles() {
        return villes;
    }

    public void setVilles(Ville[] villes) {
        this.villes = villes;
    }
}
