/*
 * Runs the agent and driver logins against LoginAPI and reports each outcome as an event on
 * BusProvider's bus rather than returning it. The constructor builds one Retrofit client with a
 * Gson converter and a header-logging OkHttp client. commercialAuth and driverAuth each enqueue an
 * asynchronous call. Its callback posts a UserLoggedEvent or DriverLoggedEvent when the reply is
 * 200 with code 0, and an ErrorEvent otherwise. Error texts come from string resources read
 * through rootContext.
 */
package com.dratevio.clubtotalgaz.Web.Sevice;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.logging.HttpLoggingInterceptor;
import com.dratevio.clubtotalgaz.Event.BusProvider;
import com.dratevio.clubtotalgaz.Event.DriverLoggedEvent;
import com.dratevio.clubtotalgaz.Event.ErrorEvent;
import com.dratevio.clubtotalgaz.Event.UserLoggedEvent;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.R;
import com.dratevio.clubtotalgaz.Web.Request.CardRequest;
import com.dratevio.clubtotalgaz.Web.Request.LoginRequest;
import com.dratevio.clubtotalgaz.Web.Response.AuthResponse;
import com.dratevio.clubtotalgaz.Web.Response.UserResponse;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

@EBean
public class LoginService implements WebService{

    /**
     * AndroidAnnotations injects this after the constructor has run, so it is read only inside the
     * callbacks, never in the constructor.
     */
    @RootContext
    Context rootContext;

    @RootContext
    Context appContext;

    /**
     * Taken from the runtime class, so an instance of a subclass logs under the subclass's name.
     */
    public final String TAG = getClass().getSimpleName();

    private LoginAPI loginAPI;

    /**
     * Builds the Retrofit client once per instance; LoginAPI's relative paths are appended after
     * ENDPOINT's final api/ segment.
     */
    public LoginService() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(LoginAPI.ENDPOINT)
                //to use gson converter
                .addConverterFactory(GsonConverterFactory.create())
                .client(getOkHttpClient())
                .build();

        loginAPI = retrofit.create(LoginAPI.class);
    }

    @NonNull
    private OkHttpClient getOkHttpClient() {

        // Log the HTTP request/response headers; bodies carry credentials
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);

        // Add the interceptor to OkHttpClient
        OkHttpClient httpClient = new OkHttpClient();
        // Added as an application interceptor, so it logs each call once, outside OkHttp's own
        // redirects and retries.
        httpClient.interceptors().add(logging);
        return httpClient;
    }

    /**
     * Wraps login and password in a LoginRequest and returns at once; the outcome arrives later as
     * a bus event.
     */
    public void commercialAuth(String login, String password) {
        LoginRequest request = new LoginRequest(login, password);
        Call<AuthResponse> call = loginAPI.agentLogin(request);
        call.enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Response<AuthResponse> response, Retrofit retrofit) {
                int httpCode = response.code();
                AuthResponse res = response.body();
                // Status 200 alone is not success, because the body's code must also be 0; for
                // example, 200 with code 2 posts an ErrorEvent carrying the server's own message.
                if (httpCode == HTTP_OK) {
                    int code = res.getCode();
                    if (code == 0) {
                        BusProvider.getInstance().post(new UserLoggedEvent(res.user()));
                    } else {
                        String errorMessage = res.getMessage();
                        BusProvider.getInstance().post(new ErrorEvent(errorMessage));
                    }
                } else if (httpCode == HTTP_INTERNAL_SERVER_ERROR) {
                    Log.w(TAG, "500 - Internal Server Error");
                    BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_error_500)));
                } else if (httpCode == HTTP_NOT_FOUND) {
                    BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_404_not_found)));
                } else {
                    // Every other status, such as 401 or 503, lands here: the code is logged and
                    // the generic server-unreachable text is posted.
                    String errorMessage = rootContext.getString(R.string.api_impossible_joindre_server);
                    Log.w(TAG, "HTTP Code [" + httpCode + "]");
                    BusProvider.getInstance().post(new ErrorEvent(errorMessage));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Runs when no HTTP response was obtained, for example with no network or on a
                // timeout, and posts the same text as an unexpected status.
                String errorMessage = rootContext.getString(R.string.api_impossible_joindre_server);
                BusProvider.getInstance().post(new ErrorEvent(errorMessage));
            }
        });
    }

    /**
     * Looks a driver up by card id through Findbycard/ and reports the result on the bus,
     * following the same branches as commercialAuth.
     */
    public void driverAuth(String cardId) {
        Call<UserResponse> call = loginAPI.driverLogin(new CardRequest(cardId));
        call.enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Response<UserResponse> response, Retrofit retrofit) {
                int httpCode = response.code();
                UserResponse responseData = response.body();
                if (httpCode == HTTP_OK) {
                    int code = responseData.getCode();
                    if (code == 0) {
                        User user = responseData.user();
                        // The User travels in a DriverLoggedEvent, distinct from the agent's
                        // UserLoggedEvent, so subscribers can tell the two logins apart.
                        BusProvider.getInstance().post(new DriverLoggedEvent(user));
                    } else {
                        // A nonzero code here ignores the server's message and posts the fixed
                        // rejected-card text instead.
                        String errorMessage = rootContext.getString(R.string.rejected_card);
                        BusProvider.getInstance().post(new ErrorEvent(errorMessage));
                    }
                } else if (httpCode == HTTP_INTERNAL_SERVER_ERROR) {
                    Log.w(TAG, "500 - Internal Server Error");
                    BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_error_500)));
                } else if (httpCode == HTTP_NOT_FOUND) {
                    Log.w(TAG, "HTTP Code [" + httpCode + "]");
                    BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_404_not_found)));
                } else {
                    String errorMessage = rootContext.getString(R.string.api_impossible_joindre_server);
                    Log.w(TAG, "HTTP Code [" + httpCode + "]");
                    BusProvider.getInstance().post(new ErrorEvent(errorMessage));
                }
            }
            @Override
            public void onFailure(Throwable t) {
                Log.w(TAG, "Failure!");
                BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_impossible_joindre_server)));
            }
        });
    }
}
