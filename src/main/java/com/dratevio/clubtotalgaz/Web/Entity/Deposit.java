/*
 * Depot as read from the server: an id and a name, with getters only.
 */
package com.dratevio.clubtotalgaz.Web.Entity;

public class Deposit {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
