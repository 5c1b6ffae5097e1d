/*
 * Request body pairing a root card id with a guest card id, both stored as given.
 */
package com.dratevio.clubtotalgaz.Web.Request;

public class VisiteRequest {

    private String rootCardID;
    private String guestCardID;

    public VisiteRequest(String rootCardId, String guestCardId) {
        this.rootCardID = rootCardId;
        this.guestCardID = guestCardId;
    }
}
