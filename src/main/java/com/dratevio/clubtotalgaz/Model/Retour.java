/*
 * Sugar ORM record of a return: quantities for four products, each with a matching _e count, plus
 * a driver id, a transaction id and an ACTIVE or CLOSED state. Each new instance takes its
 * retourId from a static counter and starts ACTIVE with every quantity at zero. getQuantities
 * flattens the eight counts into a fixed order.
 */
package com.dratevio.clubtotalgaz.Model;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.ArrayList;
import java.util.List;

public class Retour extends SugarRecord<Retour> {

    @Ignore
    public static int AUTO_INCREMENT = 0;
    @Ignore
    public static final String ACTIVE = "ACTIVE";
    @Ignore
    public static final String CLOSED = "CLOSED";

    private int retourId;
    private int b12Qte;
    private int b03Qte;
    private int b06Qte;
    private int b34Qte;

    private int b12Qte_e;
    private int b03Qte_e;
    private int b06Qte_e;
    private int b34Qte_e;

    private String driverId;
    private long transactionId;
    private String closed;

    /**
     * Incrementing the counter before assigning means ids start at 1, not 0. Each construction
     * consumes one id.
     */
    public Retour() {

        retourId = ++AUTO_INCREMENT;
        closed = ACTIVE;

        b12Qte = 0;
        b03Qte = 0;
        b06Qte = 0;
        b34Qte = 0;

        b12Qte_e = 0;
        b03Qte_e = 0;
        b06Qte_e = 0;
        b34Qte_e = 0;
    }

    /**
     * Any stored value other than CLOSED counts as open. After setClosed(null), this call throws a
     * NullPointerException.
     */
    public boolean isClosed() {
        return closed.equals(CLOSED);
    }

    public void setClosed(String closed) {
        this.closed = closed;
    }

    /**
     * Fixed order: indexes 0 to 3 hold b12, b03, b06 and b34, and indexes 4 to 7 hold their _e
     * counterparts in the same order. For example, index 4 is b12Qte_e.
     */
    public List<Integer> getQuantities(){

        List<Integer> values = new ArrayList<>();

        values.add(b12Qte);
        values.add(b03Qte);
        values.add(b06Qte);
        values.add(b34Qte);

        values.add(b12Qte_e);
        values.add(b03Qte_e);
        values.add(b06Qte_e);
        values.add(b34Qte_e);

        return values;
    }

    /**
     * Prints every field, quoting driverId and closed, for logging.
     */
    @Override
    public String toString() {
        return " {" +
                "retourId=" + retourId +
                ", b12Qte=" + b12Qte +
                ", b03Qte=" + b03Qte +
                ", b06Qte=" + b06Qte +
                ", b34Qte=" + b34Qte +
                ", b12Qte_e=" + b12Qte_e +
                ", b03Qte_e=" + b03Qte_e +
                ", b06Qte_e=" + b06Qte_e +
                ", b34Qte_e=" + b34Qte_e +
                ", driverId='" + driverId + '\'' +
                ", transactionId=" + transactionId +
                ", closed='" + closed + '\'' +
                '}';
    }

    public int getRetourId() {
        return retourId;
    }

    /**
     * Overwrites the id the constructor took from the counter. The counter itself is not changed.
     */
    public void setRetourId(int retourId) {
        this.retourId = retourId;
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

    public int getB03Qte() {
        return b03Qte;
    }

    public void setB03Qte(int b03Qte) {
        this.b03Qte = b03Qte;
    }

    public int getB06Qte() {
        return b06Qte;
    }

    public void setB06Qte(int b06Qte) {
        this.b06Qte = b06Qte;
    }

    public int getB34Qte() {
        return b34Qte;
    }

    public void setB34Qte(int b34Qte) {
        this.b34Qte = b34Qte;
    }

    public int getB12Qte_e() {
        return b12Qte_e;
    }

    public void setB12Qte_e(int b12Qte_e) {
        this.b12Qte_e = b12Qte_e;
    }

    public int getB03Qte_e() {
        return b03Qte_e;
    }

    public void setB03Qte_e(int b03Qte_e) {
        this.b03Qte_e = b03Qte_e;
    }

    public int getB06Qte_e() {
        return b06Qte_e;
    }

    public void setB06Qte_e(int b06Qte_e) {
        this.b06Qte_e = b06Qte_e;
    }

    public int getB34Qte_e() {
        return b34Qte_e;
    }

    public void setB34Qte_e(int b34Qte_e) {
        this.b34Qte_e = b34Qte_e;
    }
}
