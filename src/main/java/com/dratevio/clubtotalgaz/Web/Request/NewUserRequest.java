/*
 * Copies a User into the fields of a new-user request. Numeric ids are parsed from the user's type
 * and, unless it equals "-1", from its depositary string. The mobile date is set to a fixed day.
 */
package com.dratevio.clubtotalgaz.Web.Request;

import com.dratevio.clubtotalgaz.Model.User;

import java.util.Calendar;
import java.util.Date;

public class NewUserRequest {

    private String cardID;
    private String tagID;
    private String username;
    private String password;
    private String city;

    private String firstName;
    private String lastName;
    private String mobilenumber;
    private String cin;

    private String type;
    private String mobiledate;
    private String address;
    private double lat;
    private double lng;

    private String rootCardID;
    private int member_types_id;
    /**
     * Stays 0 when the user's depositary is "-1".
     */
    private int deposits_id;

    public NewUserRequest(User user){

        this.cardID = user.getCardID();
        this.tagID = user.getTagID();
        this.username = user.getUsername();
        this.password = user.getPassword();
        this.city = user.getCity();
        this.firstName = user.getFirstName();
        this.lastName = user.getLastName();
        this.mobilenumber = user.getPhone();
        this.cin = user.getCin();
        this.type = user.getType();
        this.address = user.getAddress();
        this.lat = user.getLat();
        this.lng = user.getLng();
        this.rootCardID = user.getRootCardId();
        // The type string is kept as text and also parsed, e.g. "3" gives 3; a non-numeric type
        // throws NumberFormatException and the constructor fails.
        this.member_types_id = Integer.valueOf(user.getType());
        setMobileDate();
        // "-1" means no depositary
        if(!user.getDepositary().equals("-1"))
            this.deposits_id = Integer.valueOf(user.getDepositary());
    }

    /**
     * January 1, 1988 with the current time of day in the default zone, in Date.toString format.
     */
    private void setMobileDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 1988);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DATE, 1);
        Date dateRepresentation = cal.getTime();
        this.mobiledate = dateRepresentation.toString();
    }

}
