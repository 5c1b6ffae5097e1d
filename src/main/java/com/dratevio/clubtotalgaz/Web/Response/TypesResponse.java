/*
 * Reply of UserAPI.getAllTypes, holding the inherited code and message plus an array of Type.
 */
package com.dratevio.clubtotalgaz.Web.Response;

import com.dratevio.clubtotalgaz.Web.Entity.Type;

public class TypesResponse extends SimpleResponse {

    /**
     * Gson maps by field name, so the JSON key is memberTypes even though the accessors say types.
     */
    private Type[] memberTypes;

    public TypesResponse(Type[] types) {
        this.memberTypes = types;
    }

    public TypesResponse(int code, String message, Type[] types) {
        super(code, message);
        this.memberTypes = types;
    }

    public Type[] getTypes() {
        return memberTypes;
    }

    public void setTypes(Type[] types) {
        this.memberTypes = types;
    }
}
