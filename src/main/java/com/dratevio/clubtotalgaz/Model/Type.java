package com.dratevio.clubtotalgaz.Model;

import com.orm.SugarRecord;

/**
 * Local copy of a member type: its name and its id on the server.
 */
public class Type extends SugarRecord<Type> {

    private String name;
    private int typeId;

    public Type() {
    }

    public Type(String name, int typeId) {
        this.name = name;
        this.typeId = typeId;
    }

    public String getName() {
        return name;
    }

    public int getTypeId() {
        return typeId;
    }
}
