package com.dratevio.clubtotalgaz.Web.Entity;

/**
 * One product line as sent to the server: what OrderLine stores, without the Sugar record.
 */
public class ProductEntry {

    private String productcode;
    private int quantity;
    private String type;

    public ProductEntry(String productcode, int quantity, String type) {
        this.productcode = productcode;
        this.quantity = quantity;
        this.type = type;
    }
}
