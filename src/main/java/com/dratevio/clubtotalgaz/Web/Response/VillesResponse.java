package com.dratevio.clubtotalgaz.Web.Response;

import com.dratevio.clubtotalgaz.Model.Ville;

public class VillesResponse extends SimpleResponse {

    private Ville[] villes;

    public VillesResponse(Ville[] types) {
        this.villes = types;
    }

    public VillesResponse(int code, String message, Ville[] types) {
        super(code, message);
        this.villes = types;
    }

    public Ville[] getVilles() {
        return villes;
    }

    public void setVilles(Ville[] types) {
        this.villes = types;
    }
}
