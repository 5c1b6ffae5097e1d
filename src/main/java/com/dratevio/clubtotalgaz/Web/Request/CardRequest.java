/*
 * Request body holding only a card id, in the field cardid.
 */
package com.dratevio.clubtotalgaz.Web.Request;

public class CardRequest {

    private String cardid;

    public CardRequest(String cardId) {
        this.cardid = cardId;
    }
}
