/*
 * Declares the two login calls as Retrofit POSTs resolved against ENDPOINT by LoginService:
 * agentLogin sends a LoginRequest body to Login/, and driverLogin sends a CardRequest body to
 * Findbycard/.
 */
package com.dratevio.clubtotalgaz.Web.Sevice;

import com.dratevio.clubtotalgaz.Web.Request.CardRequest;
import com.dratevio.clubtotalgaz.Web.Request.LoginRequest;
import com.dratevio.clubtotalgaz.Web.Response.AuthResponse;
import com.dratevio.clubtotalgaz.Web.Response.UserResponse;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.POST;

public interface LoginAPI {
    String ENDPOINT = "http://app.example/index.php/api/";

    @POST("Login/")
    Call<AuthResponse> agentLogin(@Body LoginRequest request);

    @POST("Findbycard/")
    Call<UserResponse> driverLogin(@Body CardRequest request);
}
