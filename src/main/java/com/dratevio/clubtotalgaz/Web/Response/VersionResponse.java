/*
 * Response that adds a version code to the common code and message.
 */
package com.dratevio.clubtotalgaz.Web.Response;

public class VersionResponse extends SimpleResponse {

    private int versionCode;

    public int getVersionCode() {
        return versionCode;
    }
}
