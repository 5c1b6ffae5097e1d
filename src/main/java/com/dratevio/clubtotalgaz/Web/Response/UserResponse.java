/*
 * Returned by UserAPI's find calls and LoginAPI.driverLogin, holding the inherited code and
 * message plus a Member; user() converts it and throws NullPointerException if member is null.
 */
package com.dratevio.clubtotalgaz.Web.Response;

import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.Web.Entity.Member;

public class UserResponse extends SimpleResponse {
    private Member member;

    public UserResponse(Member member) {
        this.member = member;
    }

    public UserResponse(int code, String message, Member member) {
        super(code, message);
        this.member = member;
    }

    public User user() {
        return member.toUser();
    }

}
