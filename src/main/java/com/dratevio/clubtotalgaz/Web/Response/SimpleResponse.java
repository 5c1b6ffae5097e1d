/*
 * Base response with a numeric code and a message. The no-argument constructor leaves code at 0
 * and message null until they are filled.
 */
package com.dratevio.clubtotalgaz.Web.Response;

public class SimpleResponse {

    protected int code;
    protected String message;

    public SimpleResponse() {
    }

    public SimpleResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
