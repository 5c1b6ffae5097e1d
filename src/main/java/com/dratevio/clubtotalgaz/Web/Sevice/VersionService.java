/*
 * Asks the server for its version code and posts an UpdateVersionEvent only when that code exceeds
 * 8; every other outcome, errors included, is silent. The Retrofit client is built once in the
 * constructor and logs full bodies.
 */
package com.dratevio.clubtotalgaz.Web.Sevice;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.logging.HttpLoggingInterceptor;
import com.dratevio.clubtotalgaz.Event.BusProvider;
import com.dratevio.clubtotalgaz.Event.UpdateVersionEvent;
import com.dratevio.clubtotalgaz.Web.Response.VersionResponse;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

@EBean
public class VersionService implements WebService {

    @RootContext
    Context appContext;

    public final String TAG = getClass().getSimpleName();
    VersionAPI versionAPI;

    public VersionService() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(VersionAPI.ENDPOINT)
                .addConverterFactory(GsonConverterFactory.create())
                .client(getOkHttpClient())
                .build();

        versionAPI = retrofit.create(VersionAPI.class);
    }

    public void checkVersionCode() {
        Call<VersionResponse> call = versionAPI.getVersionCode();
        call.enqueue(new Callback<VersionResponse>() {
            @Override
            public void onResponse(Response<VersionResponse> response, Retrofit retrofit) {
                // Non-200 replies are ignored, and the body is read only after this check.
                if (response.code() == HTTP_OK) {
                    int vCode = response.body().getVersionCode();
                    // The test is strictly greater: 9 posts an event carrying 9, while 8 or less
                    // does nothing.
                    if (vCode > 8) {
                        BusProvider.getInstance().post(new UpdateVersionEvent(vCode));
                    }
                }
            }

            // Network failures are dropped without a log line or an event.
            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    private OkHttpClient getOkHttpClient() {
        // Log the HTTP request/response
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY logs full request and response bodies on every call, with no debug check.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Add the interceptor to OkHttpClient
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.interceptors().add(logging);
        return httpClient;
    }
}
