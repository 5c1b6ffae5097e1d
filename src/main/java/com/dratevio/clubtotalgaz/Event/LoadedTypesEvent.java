package com.dratevio.clubtotalgaz.Event;

import com.dratevio.clubtotalgaz.Web.Entity.Type;

/**
 * Holds an array of Type entities and an optional integer code, which getRequestCode returns.
 */
public class LoadedTypesEvent {
    private int code;
    private Type[] types;

    /**
     * With this constructor, code stays at its default of 0.
     */
    public LoadedTypesEvent(Type[] types) {
        this.types = types;
    }

    public LoadedTypesEvent(int code, Type[] types) {
        this.code = code;
        this.types = types;
    }

    public int getRequestCode() {
        return code;
    }

    public Type[] getTypes() {
        return types;
    }
}
