/*
 * Request body for a phone and name change. The constructor takes the phone before the first and
 * last names and stores it in mobilenumber.
 */
package com.dratevio.clubtotalgaz.Web.Request;

public class UpdatePhoneRequest {

    /**
     * The member's card or tag.
     */
    private String tag;
    private String mobilenumber;
    private String firstname;
    private String lastname;

    public UpdatePhoneRequest(String tag, String phone, String firstname, String lastname) {
        this.tag = tag;
        this.mobilenumber = phone;
        this.firstname = firstname;
        this.lastname = lastname;
    }
}
