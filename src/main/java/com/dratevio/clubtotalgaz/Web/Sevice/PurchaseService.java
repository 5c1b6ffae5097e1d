/*
 * Uploads a stored Purchase and, when the server accepts it, marks it done and saves it. Nothing
 * is posted on the bus, so callers learn the outcome only from the purchase's status. The
 * constructor builds the Retrofit client once, with body logging switched on only when debug
 * logging is enabled for TAG.
 */
package com.dratevio.clubtotalgaz.Web.Sevice;

import android.support.annotation.NonNull;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.logging.HttpLoggingInterceptor;
import com.dratevio.clubtotalgaz.Model.Purchase;
import com.dratevio.clubtotalgaz.Web.Request.PurchaseRequest;
import com.dratevio.clubtotalgaz.Web.Response.PurchaseResponse;

import org.androidannotations.annotations.EBean;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

@EBean
public class PurchaseService implements WebService{

    /**
     * Field initialisers run before the constructor body, so TAG is already set when the
     * constructor's getOkHttpClient call tests it.
     */
    public final String TAG = getClass().getSimpleName();

    private PurchaseAPI purchaseAPI;

    public PurchaseService() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(PurchaseAPI.ENDPOINT)
                //to use gson converter
                .addConverterFactory(GsonConverterFactory.create())
                .client(getOkHttpClient())
                .build();

        purchaseAPI = retrofit.create(PurchaseAPI.class);
    }


    @NonNull
    private OkHttpClient getOkHttpClient() {

        // Log the HTTP request/response in full only where the tag's debug logging is on
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Checked once at construction; turning debug logging on later does not change this
        // client.
        logging.setLevel(Log.isLoggable(TAG, Log.DEBUG) ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        // Add the interceptor to OkHttpClient
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.interceptors().add(logging);
        return httpClient;
    }

    /**
     * The parameter is final because the anonymous callback captures it in order to update it
     * after the reply.
     */
    public void sendOrders(final Purchase purchase) {
        PurchaseRequest request = new PurchaseRequest(purchase);
        Call<PurchaseResponse> call = purchaseAPI.sendOrders(request);
        call.enqueue(new Callback<PurchaseResponse>() {
            @Override
            public void onResponse(Response<PurchaseResponse> response, Retrofit retrofit) {
                int httpCode = response.code();
                PurchaseResponse res = response.body();
                if (httpCode == HTTP_OK) {
                    Log.d(TAG + "sendOrders", "" + res.getCode());
                    // Only code 0 in a 200 reply changes the purchase; code 1, a 500 or a network
                    // failure all leave its status as it was.
                    if (res.getCode() == 0) {
                        purchase.setStatus("done");
                        purchase.save();
                    }
                } else if (httpCode == HTTP_INTERNAL_SERVER_ERROR) {
                    Log.w(TAG, "500 - Internal Server Error");
                } else {
                    Log.w(TAG, "HTTP Code [" + httpCode + "]");
                }
            }

            @Override
            public void onFailure(Throwable error) {
                handleFailure();
            }
        });
    }

    private void handleFailure() {
        Log.w(TAG, "Failure !!");
    }
}
