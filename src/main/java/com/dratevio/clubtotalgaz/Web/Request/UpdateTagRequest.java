/*
 * Request body carrying a member's old tag and the new one, both stored as given.
 */
package com.dratevio.clubtotalgaz.Web.Request;

public class UpdateTagRequest {

    private String oldTag;
    private String newTag;

    public UpdateTagRequest(String oldTag, String newTag) {
        this.oldTag = oldTag;
        this.newTag = newTag;
    }
}
