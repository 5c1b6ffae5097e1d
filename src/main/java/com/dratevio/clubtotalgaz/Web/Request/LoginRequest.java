/*
 * Request body holding a login and a password exactly as passed in.
 */
package com.dratevio.clubtotalgaz.Web.Request;

public class LoginRequest {

    private String login;
    private String password;

    public LoginRequest(String login, String password) {
        this.login = login;
        this.password = password;
    }
}
