/*
 * Holds four string arrays named cin, cardid, mobilenumber and login; each getter returns the
 * stored array itself, not a copy, so edits made through it show up in this object.
 */
package com.dratevio.clubtotalgaz.Web.Response;

public class ErrorMessage {

    /**
     * If Gson fills this object, each field takes the JSON key of the same name, and a missing key
     * leaves that field null.
     */
    private String[] cin;
    private String[] cardid;
    private String[] mobilenumber;
    private String[] login;

    public ErrorMessage(String[] cin, String[] cardid, String[] mobilenumber, String[] login) {
        this.cin = cin;
        this.cardid = cardid;
        this.mobilenumber = mobilenumber;
        this.login = login;
    }

    public String[] getCin() {
        return cin;
    }

    public void setCin(String[] cin) {
        this.cin = cin;
    }

    public String[] getCardid() {
        return cardid;
    }

    public void setCardid(String[] cardid) {
        this.cardid = cardid;
    }

    public String[] getMobilenumber() {
        return mobilenumber;
    }

    public void setMobilenumber(String[] mobilenumber) {
        this.mobilenumber = mobilenumber;
    }

    public String[] getLogin() {
        return login;
    }

    public void setLogin(String[] login) {
        this.login = login;
    }

}
