/*
 * Declares form-encoded Retrofit POSTs against ENDPOINT, a different base path from the JSON-based
 * APIs, covering agent and driver login, submitting a product order and registering a member. Each
 * @Field becomes one key=value pair in an application/x-www-form-urlencoded body, under the exact
 * key written in the annotation.
 */
package com.dratevio.clubtotalgaz.Web.Sevice;

import com.dratevio.clubtotalgaz.Web.Response.AuthResponse;
import com.dratevio.clubtotalgaz.Web.Response.OrderResponse;
import com.dratevio.clubtotalgaz.Web.Response.UserResponse;

import retrofit.Call;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface WebAPI {
    String ENDPOINT = "http://projects.example/gpl/index.php/site/";

    @FormUrlEncoded
    @POST("LoginCommercial/")
    Call<AuthResponse> agentLogin(@Field("login") String login, @Field("password") String password);

    /**
     * Returns AuthResponse for a driver, whereas LoginAPI.driverLogin returns UserResponse.
     */
    @FormUrlEncoded
    @POST("LoginCamionneur/")
    Call<AuthResponse> driverLogin(@Field("cardID") String cardId);

    /**
     * qty is an int sent as its decimal text, so 3 becomes qte=3; the remaining fields are
     * strings.
     */
    @FormUrlEncoded
    @POST("NewTransaction/")
    Call<OrderResponse> submitOrder(@Field("pdvCard") String pdvCard,
                                    @Field("driverCard") String driverCard,
                                    @Field("productName") String productName,
                                    @Field("qte") int   qty,
                                    @Field("type") String type,
                                    @Field("key") String key);

    /**
     * The double fields points, lat and lng are sent in their string form, so 33.5 becomes
     * lat=33.5.
     */
    @FormUrlEncoded
    @POST("NewSubscribe/")
    Call<UserResponse> submitUser(@Field("cardID") String cardId,
                                  @Field("tagID") String tagId,
                                  @Field("username") String username,
                                  @Field("password") String password,
                                  @Field("city") String city,
                                  @Field("firstName") String firstName,
                                  @Field("lastName") String lastName,
                                  @Field("phone") String phone,
                                  @Field("cin") String cin,
                                  @Field("role") String role,
                                  @Field("type") String type,
                                  @Field("address") String address,
                                  @Field("depositary") String depositary,
                                  @Field("points") double points,
                                  @Field("lat") double lat,
                                  @Field("lng") double lng);
}
