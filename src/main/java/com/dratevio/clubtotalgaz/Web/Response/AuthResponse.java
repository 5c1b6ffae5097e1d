/*
 * Wraps an authentication reply, holding the inherited code and message plus a Member that user()
 * turns into the app's User; LoginService reads it after agentLogin.
 */
package com.dratevio.clubtotalgaz.Web.Response;

import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.Web.Entity.Member;

public class AuthResponse extends SimpleResponse {
    Member member;

    public AuthResponse(Member member) {
        this.member = member;
    }

    public AuthResponse(int code, String message, Member member) {
        super(code, message);
        this.member = member;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Throws NullPointerException when the reply carried no member.
     */
    public User user() {
        return member.toUser();
    }

}
