package com.dratevio.clubtotalgaz.Model;

import com.orm.SugarRecord;

/**
 * Stored phone and name change made offline, waiting to be sent. The tag field holds the
 * member's card id.
 */
public class ChangePhoneRequest extends SugarRecord<ChangePhoneRequest> {

    private String status;
    private String tag;
    private String lastname;
    private String firstname;
    private String phone;

    public ChangePhoneRequest() {
        status = "waiting";
    }

    public ChangePhoneRequest(String tag, String lastname, String firstname, String phone) {
        this.status = "waiting";
        this.tag = tag;
        this.lastname = lastname;
        this.firstname = firstname;
        this.phone = phone;
    }

    public String getTag() {
        return tag;
    }

    public String getLastname() {
        return lastname;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getPhone() {
        return phone;
    }
}
