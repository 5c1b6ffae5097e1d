/*
 * Builds a request body from a stored Purchase. Its id, key, both logins, mobile date and valid
 * value are copied into plain strings, and each OrderLine becomes a ProductEntry.
 */
package com.dratevio.clubtotalgaz.Web.Request;

import com.dratevio.clubtotalgaz.Model.OrderLine;
import com.dratevio.clubtotalgaz.Model.Purchase;
import com.dratevio.clubtotalgaz.Web.Entity.ProductEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored purchase and its lines, copied into plain values so that no Sugar record is serialised.
 */
public class PurchaseRequest {

    private String id;
    private String key;
    private String rootLogin;
    private String guestLogin;
    private String transactionMobileDate;
    private String valid;
    private List<ProductEntry> items = new ArrayList<>();

    public PurchaseRequest(Purchase purchase) {
        this.id = purchase.getPurchaseId();
        this.key = purchase.getKey();
        this.rootLogin = purchase.getRootLogin();
        this.guestLogin = purchase.getGuestLogin();
        this.transactionMobileDate = purchase.getTransactionMobileDate();
        this.valid = purchase.getValid();
        // A purchase with no item list yields an empty items list instead of failing.
        if (purchase.getItems() != null) {
            for (OrderLine line : purchase.getItems()) {
                // The line's product name goes into productcode, and getQte gives the quantity.
                items.add(new ProductEntry(line.getProductName(), line.getQte(), line.getType()));
            }
        }
    }
}
