/*
 * Member record with public fields that toUser turns into a local User. The depositary name comes
 * from the local Depositary table through the ORM query API, and "---" is used when no row matches
 * depositsId.
 */
package com.dratevio.clubtotalgaz.Web.Entity;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.dratevio.clubtotalgaz.Model.Depositary;
import com.dratevio.clubtotalgaz.Model.User;

public class Member {

    public int id;
    public String name;
    public String createdate;
    public int createdby;
    public String login;
    public String password;
    public String tagid;
    public String cardid;
    public double points_balance;
    public String firstname;
    public String lastname;
    public String mobilenumber;
    public int member_types_id;
    public String type;
    public String member_type;
    public String cin;
    public String city;
    public String address;
    public String mobiledate;
    public double latitude;
    public double longitude;
    public int depositsId;
    public String has_deposit;
    public boolean enabled;
    public String rootCardID;
    public String access_type;

    public User toUser(){

        User user = new User();
        // The status is always "done" for users built from a Member.
        user.setStatus("done");
        // Selects Depositary rows whose deposit_id column equals depositsId and takes the first
        // one, or null if there are none.
        Depositary tmpDeposit = Select.from(Depositary.class)
                .where(Condition.prop("deposit_id").eq(depositsId)).first();
        if(tmpDeposit!=null)
            user.setDepositary(tmpDeposit.getName());
        else
            user.setDepositary("---");

        user.setCardID(cardid);
        user.setTagID(tagid);
        user.setUsername(login);
        user.setPassword(password);
        user.setCity(city);
        user.setFirstName(firstname);
        user.setLastName(lastname);
        user.setPhone(mobilenumber);
        user.setCin(cin);
        // member_type is used for both the role and the type; the type field of Member is not
        // read.
        user.setRole(member_type);
        user.setType(member_type);
        user.setAddress(address);
        user.setPoints(points_balance);
        user.setLat(latitude);
        user.setLng(longitude);
        // The token is the first name, a hyphen and the password, e.g. "A" and "p" give "A-p".
        user.setToken(firstname+"-"+password);
        user.setRootCardId(rootCardID);
        return user;
    }
}
