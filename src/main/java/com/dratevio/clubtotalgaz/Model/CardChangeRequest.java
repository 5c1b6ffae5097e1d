/*
 * Sugar ORM record of a request to replace an old card number with a new one. Both constructors
 * start the request in the waiting status.
 */
package com.dratevio.clubtotalgaz.Model;

import com.orm.SugarRecord;

public class CardChangeRequest extends SugarRecord<CardChangeRequest> {

    /**
     * Allowed values for status. Both constructors use STATUS_WAITING, and no shown code writes
     * STATUS_DONE.
     */
    public static final String STATUS_WAITING = "waiting";
    public static final String STATUS_DONE = "done";

    private String status;
    private String oldCard;
    private String newCard;

    public CardChangeRequest() {
        status = STATUS_WAITING;
    }

    public CardChangeRequest(String oldCard, String newCard) {
        status = STATUS_WAITING;
        this.oldCard = oldCard;
        this.newCard = newCard;
    }

    public String getOldCard() {
        return oldCard;
    }

    public void setOldCard(String oldCard) {
        this.oldCard = oldCard;
    }

    public String getNewCard() {
        return newCard;
    }

    public void setNewCard(String newCard) {
        this.newCard = newCard;
    }
}
