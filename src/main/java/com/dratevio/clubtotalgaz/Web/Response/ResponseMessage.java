/*
 * Response holding only a message; unlike SimpleResponse it carries no code.
 */
package com.dratevio.clubtotalgaz.Web.Response;

public class ResponseMessage {

    private String message;

    public String getMessage() {
        return message;
    }
}
