/*
 * Carries the reply of WebAPI.submitOrder: a code and a transaction count, both kept as strings,
 * so any numeric use needs parsing first.
 */
package com.dratevio.clubtotalgaz.Web.Response;

public class OrderResponse {
    String code;
    String nbTransactions;

    public String getCode() {
        return code;
    }
    public void setCode(String code) {
        this.code = code;
    }
    public String getNbTransactions() {
        return nbTransactions;
    }
    public void setNbTransactions(String nbTransactions) {
        this.nbTransactions = nbTransactions;
    }

}
