/*
 * Stores one sortie as a Sugar ORM record: the driver and transaction it belongs to, four bottle
 * quantities and an ACTIVE/CLOSED status string. Each new instance starts ACTIVE with all
 * quantities at zero and takes its sortieId from an in-memory counter.
 */
package com.dratevio.clubtotalgaz.Model;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.ArrayList;
import java.util.List;

public class Sortie extends SugarRecord<Sortie> {
    @Ignore
    public final static String ACTIVE = "ACTIVE";
    @Ignore
    public final static String CLOSED = "CLOSED";

    @Ignore
    public static int AUTO_INCREMENT = 0;
    private int sortieId;
    private String driverId;
    private long transactionId;
    private String closed;
    private int b12Qte;
    private int b03Qte;
    private int b06Qte;
    private int b34Qte;

    public Sortie() {
        this.closed = ACTIVE;
        // Pre-increment, so the first Sortie built in a process gets sortieId 1, the next 2, and
        // so on.
        this.sortieId = ++AUTO_INCREMENT;
        this.b12Qte = 0;
        this.b03Qte = 0;
        this.b06Qte = 0;
        this.b34Qte = 0;
    }

    /**
     * Any value other than the exact string "CLOSED" reads as open, including ACTIVE;
     * setClosed(null) makes this call throw NullPointerException.
     */
    public boolean isClosed() {
        return this.closed.equals("CLOSED");
    }

    public void setClosed(String closed) {
        this.closed = closed;
    }

    /**
     * Builds a new list on each call in the fixed order b12, b03, b06, b34, so callers that read
     * it by index depend on that order.
     */
    public List<Integer> getQuantities() {
        List<Integer> values = new ArrayList<>();
        values.add(b12Qte);
        values.add(b03Qte);
        values.add(b06Qte);
        values.add(b34Qte);
        return values;
    }

    @Override
    public String toString() {
        return " {" +
                "b12Qte=" + b12Qte +
                ", b03Qte=" + b03Qte +
                ", b06Qte=" + b06Qte +
                ", b34Qte=" + b34Qte +
                ", closed='" + closed + '\'' +
                ", sortieId=" + sortieId +
                ", transactionId=" + transactionId +
                ", driverId='" + driverId + '\'' +
                '}';
    }

    public int getSortieId() {
        return sortieId;
    }

    public void setSortieId(int sortieId) {
        this.sortieId = sortieId;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public int getB12Qte() {
        return b12Qte;
    }

    public void setB12Qte(int b12Qte) {
        this.b12Qte = b12Qte;
    }

    public int getB06Qte() {
        return b06Qte;
    }

    public void setB06Qte(int b06Qte) {
        this.b06Qte = b06Qte;
    }

    public int getB03Qte() {
        return b03Qte;
    }

    public void setB03Qte(int b03Qte) {
        this.b03Qte = b03Qte;
    }

    public int getB34Qte() {
        return b34Qte;
    }

    public void setB34Qte(int b34Qte) {
        this.b34Qte = b34Qte;
    }
}
