package com.dratevio.clubtotalgaz.Model;

import com.orm.SugarRecord;

/**
 * A city: stored locally, and also read from the server's JSON, whose keys are the field names.
 */
public class Ville extends SugarRecord<Ville> {

    private int villeId;
    private String name;

    public Ville() {
    }

    public Ville(int villeId, String name) {
        this.villeId = villeId;
        this.name = name;
    }

    public int getVilleId() {
        return villeId;
    }

    public String getName() {
        return name;
    }
}
