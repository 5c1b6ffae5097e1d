/*
 * Transaction between a point-of-sale card and a driver card, with a type string and a list of
 * product entries.
 */
package com.dratevio.clubtotalgaz.Web.Entity;

import java.util.List;

public class Transaction {

    /**
     * The allowed type values; setType accepts any string and does not check it against these.
     */
    public static final String TYPE_VENTE = "vente";
    public static final String TYPE_VIDES = "vides";
    public static final String TYPE_AUTRE = "autre";

    private String pdvCard;
    private String driverCard;
    private String type;
    private List<ProductEntry> productEntry;

    public String getPdvCard() {
        return pdvCard;
    }

    public void setPdvCard(String pdvCard) {
        this.pdvCard = pdvCard;
    }

    public String getDriverCard() {
        return driverCard;
    }

    public void setDriverCard(String driverCard) {
        this.driverCard = driverCard;
    }

    public List<ProductEntry> getProductEntry() {
        return productEntry;
    }

    public void setProductEntry(List<ProductEntry> productEntry) {
        this.productEntry = productEntry;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
