/*
 * Search criteria for users over six optional string fields; any field left unset stays null. An
 * instance is built with all fields, with none, or with exactly one field chosen by a field code.
 */
package com.dratevio.clubtotalgaz.Web.Request;

public class UserCriteriaRequest {

    /**
     * Codes 1 to 6 pick which single field the (fieldCode, data) constructor fills.
     */
    public final static int LOGIN_FIELD = 1;
    public final static int PASSWORD_FIELD = 2;
    public final static int DEPOSITARY_FIELD = 3;
    public final static int TYPE_FIELD = 4;
    public final static int FIRSTNAME_FIELD = 5;
    public final static int LASTNAME_FIELD = 6;

    private String login;
    private String password;
    private String deposit;
    private String member_type;
    private String firstname;
    private String lastname;

    public UserCriteriaRequest(){}

    public UserCriteriaRequest(String login, String password, String deposit, String member_type, String firstname, String lastname) {
        this.login = login;
        this.password = password;
        this.deposit = deposit;
        this.member_type = member_type;
        this.firstname = firstname;
        this.lastname = lastname;
    }

    /**
     * Sets only the field matching fieldCode, e.g. (5, "x") sets firstname to "x" and leaves the
     * other five null. A code with no case, such as 0 or 7, sets nothing.
     */
    public UserCriteriaRequest(int fieldCode, String data){
        switch(fieldCode){
            case LOGIN_FIELD :
                this.login = data;
                break;
            case PASSWORD_FIELD :
                this.password = data;
                break;
            case DEPOSITARY_FIELD :
                this.deposit = data;
                break;
            case TYPE_FIELD :
                this.member_type = data;
                break;
            case FIRSTNAME_FIELD :
                this.firstname = data;
                break;
            case LASTNAME_FIELD :
                this.lastname = data;
                break;
        }
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Reads and writes the deposit field under the name depositary.
     */
    public String getDepositary() {
        return deposit;
    }

    public void setDepositary(String depositary) {
        this.deposit = depositary;
    }

    /**
     * Reads and writes the member_type field under the name type.
     */
    public String getType() {
        return member_type;
    }

    public void setType(String type) {
        this.member_type = type;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }
}
