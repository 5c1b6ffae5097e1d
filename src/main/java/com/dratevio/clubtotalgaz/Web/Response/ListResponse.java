package com.dratevio.clubtotalgaz.Web.Response;

import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.Web.Entity.Member;

import java.util.ArrayList;
import java.util.List;

public class ListResponse extends SimpleResponse {

    private Member[] members;

    /**
     * A new list on each call; callers may remove from it.
     */
    public List<User> users() {
        List<User> users = new ArrayList<>();
        if (members != null) {
            for (Member member : members) {
                users.add(member.toUser());
            }
        }
        return users;
    }
}
