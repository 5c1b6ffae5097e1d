package com.dratevio.clubtotalgaz.Model;

import com.orm.SugarRecord;

/**
 * Local copy of a depot: its name and its id on the server.
 */
public class Depositary extends SugarRecord<Depositary> {

    private String name;
    private int depositId;

    public Depositary() {
    }

    public Depositary(String name, int depositId) {
        this.name = name;
        this.depositId = depositId;
    }

    public String getName() {
        return name;
    }

    public int getDepositId() {
        return depositId;
    }
}
