/*
 * Stores one driver transaction as a Sugar ORM record: driver id, a counter-assigned
 * transactionId, an ACTIVE/CLOSED status and free validity and status strings. It also holds a
 * Sortie, a Retour and a Vente, but these are @Ignore fields. The ORM does not store them, so they
 * exist only on the in-memory object until set.
 */
package com.dratevio.clubtotalgaz.Model;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

public class TransactionLine extends SugarRecord<TransactionLine> {
    @Ignore
    public final static String TRANSACTION_CLOSED = "CLOSED";
    @Ignore
    public final static String TRANSACTION_ACTIVE = "ACTIVE";
    @Ignore
    public final static String TRANSACTION_VALIDE = "VALIDE";
    @Ignore
    public final static String TRANSACTION_INVALIDE = "INVALIDE";
    /**
     * In-memory only and separate from the Sortie and Vente counters, so the three numberings
     * advance independently and restart from 0 in each process.
     */
    @Ignore
    public static int AUTO_INCREMENT = 0;
    private String driverId;

    /**
     * Declared int here, while Sortie and Vente keep their transactionId as long.
     */
    private int transactionId;

    private String closed;
    /**
     * Not loaded by the ORM, so a TransactionLine read from the database has a null sortie until
     * setSortie is called; the same holds for retour and vente.
     */
    @Ignore
    private Sortie sortie;
    @Ignore
    private Retour retour;
    @Ignore
    private Vente vente;
    private String validity;
    private String status;

    public TransactionLine() {
        this.transactionId = ++AUTO_INCREMENT;
        this.closed = TRANSACTION_ACTIVE;
    }

    public Sortie getSortie() {
        return sortie;
    }

    public void setSortie(Sortie sortie) {
        this.sortie = sortie;
    }

    public Retour getRetour() {
        return retour;
    }

    public void setRetour(Retour retour) {
        this.retour = retour;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * True only for the literal "CLOSED"; a null status passed to setClosed makes this throw
     * NullPointerException.
     */
    public boolean isClosed() {
        return this.closed.equals("CLOSED");
    }

    public void setClosed(String closed) {
        this.closed = closed;
    }

    public Vente getVente() {
        return vente;
    }

    public void setVente(Vente vente) {
        this.vente = vente;
    }

    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // The value labelled transactionId is the inherited database id, not the transactionId
        // field, so it is null before the first save.
        return "TransactionLine{" +
                "driverId='" + driverId + '\'' +
                ", transactionId=" + this.id +
                ", closed='" + closed + '\'' +
                ", validity='" + validity + '\'' +
                ", status='" + status + '\'' +
                '}';
    }
}
