/*
 * Declares one Retrofit call: sendOrders POSTs a PurchaseRequest body to transaction, relative to
 * ENDPOINT, and expects a PurchaseResponse.
 */
package com.dratevio.clubtotalgaz.Web.Sevice;

import com.dratevio.clubtotalgaz.Web.Request.PurchaseRequest;
import com.dratevio.clubtotalgaz.Web.Response.PurchaseResponse;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.POST;

public interface PurchaseAPI {
    String ENDPOINT = "http://app.example/index.php/api/";

    @POST("transaction")
    Call<PurchaseResponse> sendOrders(@Body PurchaseRequest purchaseRequest);

}
