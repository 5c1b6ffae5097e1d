/*
 * Mutable holder that pairs one TransactionLine with a driver card id and a pdv card id. The
 * three-argument constructor fills all fields at once, while the empty constructor leaves them
 * null until the setters are called.
 */
package com.dratevio.clubtotalgaz.Event;

import com.dratevio.clubtotalgaz.Model.TransactionLine;

public class DataTransferEvent {
    //Carries a transaction together with the driver and pdv card ids


    private String driverCardId;
    private String pdvCardId;
    private TransactionLine transaction;

    public DataTransferEvent(String driverId, String pdvId, TransactionLine data) {
        driverCardId = driverId;
        pdvCardId    = pdvId;

        transaction = data;
    }

    /**
     * Every field stays null here until its setter runs.
     */
    public DataTransferEvent() {
    }

    public String getDriverCardId() {
        return driverCardId;
    }

    public void setDriverCardId(String driverCardId) {
        this.driverCardId = driverCardId;
    }

    public String getPdvCardId() {
        return pdvCardId;
    }

    public void setPdvCardId(String pdvCardId) {
        this.pdvCardId = pdvCardId;
    }

    public TransactionLine getTransaction() {
        return transaction;
    }

    public void setTransaction(TransactionLine transaction) {
        this.transaction = transaction;
    }
}
