/*
 * Sugar ORM record of a purchase between a root login and a guest login. Every constructor assigns
 * a random UUID purchaseId and the waiting status. The two login constructors also stamp the
 * mobile transaction date and build the key from both logins and the current time. The OrderLine
 * items are held in memory only and are linked to the purchase by the OrderLine purchaseId field.
 */
package com.dratevio.clubtotalgaz.Model;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Purchase extends SugarRecord<Purchase> {

    public static final String STATUS_WAITING = "waiting";
    public static final String STATUS_DONE = "done";
    public static final String STATUS_WAITING_FOR_VALIDATION = "WAITING_FOR_VALIDATION";

    private String key;
    private String rootLogin;
    private String guestLogin;
    private String purchaseId;
    @Ignore
    private List<OrderLine> items;
    private String transactionMobileDate;
    private String status;
    private String valid;

    /**
     * Leaves key, both logins and transactionMobileDate null. Only purchaseId, status and an empty
     * items list are set.
     */
    public Purchase() {
        this.purchaseId = UUID.randomUUID().toString();
        this.status = STATUS_WAITING;
        this.items = new ArrayList<>();
    }

    public Purchase(String rootLogin, String guestLogin) {
        this.purchaseId = UUID.randomUUID().toString();
        this.rootLogin = rootLogin;
        this.guestLogin = guestLogin;
        this.setTransactionMobileDate();
        this.generateKey();
        this.status = STATUS_WAITING;
        this.items = new ArrayList<>();
    }

    /**
     * The given list is kept by reference rather than copied, so addItem also changes the caller's
     * list. A null list is replaced with an empty one so that addItem works.
     */
    public Purchase(String rootLogin, String guestLogin, List<OrderLine> items) {
        this.purchaseId = UUID.randomUUID().toString();
        this.rootLogin = rootLogin;
        this.guestLogin = guestLogin;
        this.items = items;
        this.setTransactionMobileDate();
        this.generateKey();
        this.status = STATUS_WAITING;
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
    }

    /**
     * Joins the logins and the epoch milliseconds with underscores. For example, rootLogin "r1",
     * guestLogin "g1" at 1000 ms gives "r1_g1_1000". A null login appears as "null".
     */
    private void generateKey() {

        Date date = new Date();
        key = rootLogin + "_" + guestLogin + "_" + date.getTime();

    }

    /**
     * getID and setID are aliases for purchaseId.
     */
    public String getID() {
        return this.purchaseId;
    }

    public void setID(String id) {
        this.purchaseId = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getRootLogin() {
        return rootLogin;
    }

    public void setRootLogin(String rootLogin) {
        this.rootLogin = rootLogin;
    }

    public String getGuestLogin() {
        return guestLogin;
    }

    public void setGuestLogin(String guestLogin) {
        this.guestLogin = guestLogin;
    }

    public String getTransactionMobileDate() {
        return transactionMobileDate;
    }

    /**
     * Private and only called by the login constructors. It formats the current time as
     * "yyyy-MM-dd HH:mm:ss" using the default time zone.
     */
    private void setTransactionMobileDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.transactionMobileDate = sdf.format(new Date());
    }

    public List<OrderLine> getItems() {
        return items;
    }

    public void setItems(List<OrderLine> items) {
        this.items = items;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Appends to the current list. After setItems(null), this call throws a NullPointerException.
     */
    public void addItem(OrderLine order){
        items.add(order);
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getValid() {
        return valid;
    }

    public void setValid(String valid) {
        this.valid = valid;
    }

    @Override
    public String toString() {
        return "[id: " + this.purchaseId + ", Status: " + status + "]";
    }
}
