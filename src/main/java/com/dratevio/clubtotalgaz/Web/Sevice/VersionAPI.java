/*
 * Declares the GET that reads the server's version code; APK_DDL is a second URL on the same host
 * as ENDPOINT.
 */
package com.dratevio.clubtotalgaz.Web.Sevice;

import com.dratevio.clubtotalgaz.Web.Response.VersionResponse;

import retrofit.Call;
import retrofit.http.GET;

public interface VersionAPI {
    String ENDPOINT = "http://testing.app.example/index.php/api/";
    String APK_DDL = "http://testing.app.example/apk/app";

    @GET("version")
    Call<VersionResponse> getVersionCode();
}
