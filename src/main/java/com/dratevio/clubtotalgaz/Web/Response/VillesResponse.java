/*
 * Reply of UserAPI.getAllVilles, holding the inherited code and message plus an array of Ville
 * models that Gson fills from the JSON key villes.
 */
package com.dratevio.clubtotalgaz.Web.Response;

import com.dratevio.clubtotalgaz.Model.Ville;

public class VillesResponse extends SimpleResponse {

    private Ville[] villes;

    public VillesResponse(Ville[] villes) {
        this.villes = villes;
    }

    public VillesResponse(int code, String message, Ville[] villes) {
        super(code, message);
        this.villes = villes;
    }

    public Ville[] getVilles() {
        return villes;
    }

    public void setVilles(Ville[] villes) {
        this.villes = villes;
    }
}
