package com.dratevio.clubtotalgaz.Event;

import com.dratevio.clubtotalgaz.Model.Purchase;

public class PurchaseSavedEvent {
    //Posted after a purchase has been saved on the server
    private Purchase purchase;

    public PurchaseSavedEvent(Purchase purchase) {
        this.purchase = purchase;
    }

    public Purchase getPurchase() {
        return purchase;
    }
}
