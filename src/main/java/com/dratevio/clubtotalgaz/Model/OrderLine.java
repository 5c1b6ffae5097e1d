/*
 * Sugar ORM record for one line of a purchase, tied to its Purchase by the purchaseId string
 * rather than by an object reference. Each line holds a type, a product code and a quantity.
 */
package com.dratevio.clubtotalgaz.Model;

import android.util.Log;

import com.orm.SugarRecord;

public class OrderLine extends SugarRecord<OrderLine>{

    /**
     * Values intended for the type field. setType accepts any string.
     */
    public static final String TYPE_VENTE = "vente";
    public static final String TYPE_VIDES = "vides";
    public static final String TYPE_AUTRE = "autre";

    /**
     * PurchaseId
     */
    private String purchaseId;
    private String type;
    private String productcode;
    private int quantity;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The Qte accessors read and write the quantity column.
     */
    public int getQte() {
        return quantity;
    }

    public void setQte(int qte) {
        quantity = qte;
    }

    /**
     * The ProductName accessors read and write the productcode column, so the value stored is
     * whatever the caller passes as the name.
     */
    public String getProductName() {
        return productcode;
    }

    public void setProductName(String productName) {
        productcode = productName;
    }

    /**
     * Logs the quantity at warning level, then persists the record through SugarRecord.save.
     */
    @Override
    public void save() {
        Log.w("Order - Before save - ", "Qte :>" + getQte());
        super.save();
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }
}
