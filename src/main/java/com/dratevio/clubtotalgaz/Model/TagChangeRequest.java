package com.dratevio.clubtotalgaz.Model;

import com.orm.SugarRecord;

/**
 * Stored tag swap from oldTag to newTag made offline, waiting to be sent.
 */
public class TagChangeRequest extends SugarRecord<TagChangeRequest> {

    private String status;
    private String oldTag;
    private String newTag;

    public TagChangeRequest() {
        status = "waiting";
    }

    public TagChangeRequest(String oldTag, String newTag) {
        this.status = "waiting";
        this.oldTag = oldTag;
        this.newTag = newTag;
    }

    public String getOldTag() {
        return oldTag;
    }

    public String getNewTag() {
        return newTag;
    }
}
