/*
 * Request body holding one tag id, in the field tagid.
 */
package com.dratevio.clubtotalgaz.Web.Request;

public class TagRequest {

    private String tagid;

    public TagRequest(String tag) {
        this.tagid = tag;
    }
}
