/*
 * Purchase between a root login and a guest login, carrying a list of order lines. Each instance
 * gets a random UUID id. The two argument constructors also set a mobile date and build a key from
 * both logins and the current time in milliseconds.
 */
package com.dratevio.clubtotalgaz.Web.Entity;

import com.dratevio.clubtotalgaz.Model.OrderLine;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Purchase {

    /**
     * A fresh random UUID is made for every instance, including ones built with the no-argument
     * constructor.
     */
    private String id = UUID.randomUUID().toString();
    private String key;
    private String rootLogin;
    private String guestLogin;
    private String transactionMobileDate;

    private List<OrderLine> items;

    /**
     * Leaves the key, logins, mobile date and items null; only id is set.
     */
    public Purchase(){}

    public Purchase(String root, String guest){
        this.rootLogin = root;
        this.guestLogin = guest;
        setTransactionMobileDate();
        generateKey();
    }
    public Purchase(String root, String guest, List<OrderLine> items){
        this.rootLogin = root;
        this.guestLogin = guest;
        this.items = items;
        setTransactionMobileDate();
        generateKey();
    }

    /**
     * Built from the logins and the current epoch milliseconds, e.g. root "r", guest "g" at 1000
     * ms give "r_g_1000". Two purchases with the same logins made in the same millisecond get the
     * same key.
     */
    private void generateKey(){
        Date aDate = new Date();
        key = rootLogin+"_"+guestLogin+"_"+aDate.getTime();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
     * getInstance starts at the current moment in the default time zone. Only the year, month and
     * day are overwritten, so the stored text is January 1, 1988 with the current time of day, in
     * Date.toString format.
     */
    private void setTransactionMobileDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 1988);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DATE, 1);
        Date dateRepresentation = cal.getTime();
        this.transactionMobileDate = dateRepresentation.toString();
    }

    public List<OrderLine> getItems() {
        return items;
    }

    public void setItems(List<OrderLine> items) {
        this.items = items;
    }
}
