/*
 * Holds the old and new card values for a card replacement, set at construction and changeable
 * through setters.
 */
package com.dratevio.clubtotalgaz.Web.Request;

public class UpdateCardRequest {

    private String oldCard;
    private String newCard;

    public UpdateCardRequest(String oldCard, String newCard) {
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
