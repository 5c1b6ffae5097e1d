/*
 * Fields for creating a user, all held as strings. They are private and have no constructor or
 * accessors, so only reflection can read or set them.
 */
package com.dratevio.clubtotalgaz.Web.Request;

public class CreateUserRequest {

    private String cardid;
    private String tagid;
    private String username;
    private String password;
    private String city;

    private String firstname;
    private String lastname;
    private String mobilenumber;
    private String cin;

    private String type;
    private String role;

    private String createdate;
    private String address;
    private String latitude;
    private String longitude;

    private String points_balance;
    private String depositary;

    private String rootCardID;

}
