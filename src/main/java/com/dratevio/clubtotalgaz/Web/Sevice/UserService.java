/*
 * Wraps a remote user API for an Android client. Each public method builds a request object and
 * enqueues an asynchronous Retrofit call through the UserAPI proxy created in the constructor.
 * Instead of returning a value, it turns the reply into an event posted on the bus from
 * BusProvider. Most calls take an rCode that is echoed back in their success events, so a
 * subscriber can match a reply to its request. Replies are sorted first by HTTP status (200, 500,
 * 404, anything else) and then, for 200, by an integer code in the body where 0 means success;
 * private helpers share that sorting for user, list and simple replies. The sync methods and
 * sendUsers replay records stored locally and save or delete each one the server accepts, leaving
 * failures silent so the records stay as they were.
 */
package com.dratevio.clubtotalgaz.Web.Sevice;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.logging.HttpLoggingInterceptor;
import com.dratevio.clubtotalgaz.Event.BusProvider;
import com.dratevio.clubtotalgaz.Event.DuplicatedCardEvent;
import com.dratevio.clubtotalgaz.Event.DuplicatedTagEvent;
import com.dratevio.clubtotalgaz.Event.ErrorEvent;
import com.dratevio.clubtotalgaz.Event.FormErrorEvent;
import com.dratevio.clubtotalgaz.Event.LoadedDepositariesEvent;
import com.dratevio.clubtotalgaz.Event.LoadedTypesEvent;
import com.dratevio.clubtotalgaz.Event.LoadedVillesEvent;
import com.dratevio.clubtotalgaz.Event.SuccessEvent;
import com.dratevio.clubtotalgaz.Event.UserCreatedEvent;
import com.dratevio.clubtotalgaz.Event.UserFoundEvent;
import com.dratevio.clubtotalgaz.Event.UsersListingEvent;
import com.dratevio.clubtotalgaz.Model.CardChangeRequest;
import com.dratevio.clubtotalgaz.Model.ChangePhoneRequest;
import com.dratevio.clubtotalgaz.Model.TagChangeRequest;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.R;
import com.dratevio.clubtotalgaz.Repository.OfflineRepository;
import com.dratevio.clubtotalgaz.Web.Request.CardRequest;
import com.dratevio.clubtotalgaz.Web.Request.FindByDepotRequest;
import com.dratevio.clubtotalgaz.Web.Request.FindClosestPdvRequest;
import com.dratevio.clubtotalgaz.Web.Request.FindRequest;
import com.dratevio.clubtotalgaz.Web.Request.NewUserRequest;
import com.dratevio.clubtotalgaz.Web.Request.TagRequest;
import com.dratevio.clubtotalgaz.Web.Request.UpdateCardRequest;
import com.dratevio.clubtotalgaz.Web.Request.UpdatePhoneRequest;
import com.dratevio.clubtotalgaz.Web.Request.UpdateTagRequest;
import com.dratevio.clubtotalgaz.Web.Request.UserCriteriaRequest;
import com.dratevio.clubtotalgaz.Web.Request.VisiteRequest;
import com.dratevio.clubtotalgaz.Web.Response.DepositariesResponse;
import com.dratevio.clubtotalgaz.Web.Response.ListResponse;
import com.dratevio.clubtotalgaz.Web.Response.ResponseMessage;
import com.dratevio.clubtotalgaz.Web.Response.SimpleResponse;
import com.dratevio.clubtotalgaz.Web.Response.TypesResponse;
import com.dratevio.clubtotalgaz.Web.Response.UserCreationResponse;
import com.dratevio.clubtotalgaz.Web.Response.UserResponse;
import com.dratevio.clubtotalgaz.Web.Response.VillesResponse;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Bean managed by AndroidAnnotations. One instance holds one Retrofit proxy. Public calls return
 * immediately, and their outcomes arrive later as bus events or as local saves and deletes.
 */
@EBean
public class UserService implements WebService {

    /**
     * AndroidAnnotations injects this into the generated subclass after the constructor has run,
     * so it is null inside the constructor. It is read only from response and failure callbacks,
     * to resolve localized error strings.
     */
    @RootContext
    Context rootContext;

    /**
     * Field initializers run before the constructor body, so TAG is already set when
     * getOkHttpClient reads it. It holds the runtime class's simple name, which for an
     * AndroidAnnotations bean is the generated subclass.
     */
    public final String TAG = getClass().getSimpleName();
    /**
     * Built once in the constructor and shared by all calls. Each API method returns a fresh Call,
     * and a Call can be enqueued only once.
     */
    private UserAPI userAPI;

    /**
     * Builds the Retrofit stack: a Gson converter for JSON request and reply bodies, plus the
     * OkHttp client below, whose interceptor decides how much traffic is logged.
     */
    public UserService() {
        OkHttpClient httpClient=getOkHttpClient();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.example/index.php/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build();

        userAPI = retrofit.create(UserAPI.class);
    }

    @NonNull
    private OkHttpClient getOkHttpClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // The level is chosen once, at construction. BODY logs full requests and replies when
        // Android logging for TAG is enabled at DEBUG; otherwise NONE. Changing the log property
        // later does not affect an existing instance.
        logging.setLevel(Log.isLoggable(TAG, Log.DEBUG) ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        OkHttpClient httpClient = new OkHttpClient();
        // Added as an application interceptor, so each call is logged once, as the app sends and
        // receives it.
        httpClient.interceptors().add(logging);
        return httpClient;
    }

    /**
     * Asks the server whether a tag is already assigned. Body code -1 posts DuplicatedTagEvent
     * with the server's message. Codes -2 and 0 both count as free and post SuccessEvent with
     * rCode. Any other body code posts nothing.
     */
    public void tagExists(String tag, final int rCode) {
        Call<SimpleResponse> simpleResponseCall=userAPI.tagExists(new TagRequest(tag));
        // enqueue returns at once. Retrofit calls onResponse for any HTTP reply, including 404 and
        // 500, and calls onFailure when no usable reply was obtained.
        simpleResponseCall.enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Response<SimpleResponse> response, Retrofit retrofit) {
                int code = response.code();
                // The body is parsed on every reply but used only in the 200 branch; the other
                // branches report by status alone.
                SimpleResponse simpleResponse = response.body();
                if (code == HTTP_OK) {
                    int flag = simpleResponse.getCode();
                    switch (flag) {
                        case -1:
                            BusProvider.getInstance().post(new DuplicatedTagEvent(simpleResponse.getMessage()));
                            break;
                        case -2:
                        case 0:
                            BusProvider.getInstance().post(new SuccessEvent(0, TAG, rCode));
                            break;
                    }

                } else if (code == HTTP_INTERNAL_SERVER_ERROR) {
                    // Unlike the shared helpers, the 500 case here reports
                    // api_impossible_joindre_server rather than api_error_500.
                    Log.w(TAG, "500 - Internal Server Error");
                    BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_impossible_joindre_server)));
                } else if (code == HTTP_NOT_FOUND) {
                    BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_404_not_found)));
                } else {
                    // Any status other than 200, 500 and 404, for example 401 or 503, is reported
                    // with the generic no-network message, and the numeric status is logged.
                    String error = rootContext.getString(R.string.api_no_network);
                    Log.w(TAG, "HTTP Code [" + code + "]");
                    BusProvider.getInstance().post(new ErrorEvent(error));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                handleFailure();
            }
        });
    }

    /**
     * Looks up a user by card id. handleUserResponse handles the reply, so the outcome is either a
     * UserFoundEvent tagged with rCode or an ErrorEvent.
     */
    public void findByCard(String cardId, final int rCode) {

        Call<UserResponse> userResponseCall=userAPI.findByCard(new CardRequest
                (cardId));
        userResponseCall.enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Response<UserResponse> response, Retrofit retrofit) {

                handleUserResponse(response,rCode);
            }

            @Override
            public void onFailure(Throwable t) {
                handleFailure();
            }
        });
    }

    /**
     * Shared reply handler for findByCard, findByTag and find. On 200, a body code of 0 posts
     * UserFoundEvent carrying rCode, TAG and the user. Any non-zero code posts ErrorEvent with the
     * server's own message text, so code 3 with message "not found" reaches subscribers as "not
     * found". Other statuses map to fixed localized strings.
     */
    private void handleUserResponse(Response<UserResponse> response, int rCode) {
        int code = response.code();
        UserResponse userResponse = response.body();
        if (code == HTTP_OK) {
            if (userResponse.getCode() == 0) {
                BusProvider.getInstance().post(new UserFoundEvent(rCode, TAG, (userResponse.user())));
            } else {
                BusProvider.getInstance().post(new ErrorEvent(userResponse.getMessage()));
            }
        } else if (code == HTTP_INTERNAL_SERVER_ERROR) {
            Log.w(TAG, "500 - Internal Server Error");
            BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_error_500)));
        } else if (code == HTTP_NOT_FOUND) {
            BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_404_not_found)));
        } else {
            String error = rootContext.getString(R.string.api_no_network);
            Log.w(TAG, "HTTP Code [" + code + "]");
            BusProvider.getInstance().post(new ErrorEvent(error));
        }
    }

    /**
     * Sends the new phone number, together with first and last name, for the user holding the
     * given tag; handleSimpleResponse handles the result. syncPhones replays stored requests
     * against this same endpoint.
     */
    public void updatePhoneNumber(String tag, String phone, String firstname, String lastname, final int rCode) {

        Call<SimpleResponse> simpleResponseCall = userAPI.updatePhoneNumber(new UpdatePhoneRequest
                (tag, phone, firstname, lastname));

        simpleResponseCall.enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Response<SimpleResponse> response, Retrofit retrofit) {
                handleSimpleResponse(response, rCode);
            }

            @Override
            public void onFailure(Throwable t) {
                handleFailure();
            }
        });
    }

    /**
     * Common path for onFailure callbacks. The Throwable is not passed in, so every cause (no
     * connection, timeout or an unreadable reply) is logged and posted with the same no-network
     * message.
     */
    private void handleFailure() {
        String error = rootContext.getString(R.string.api_no_network);
        Log.w(TAG, "Failure !!");
        BusProvider.getInstance().post(new ErrorEvent(error));
    }

    /**
     * Shared handler for updatePhoneNumber, updateTag and updateCardId. On 200, codes -1 and -2
     * both post the api_entree_invalide error, and 0 posts SuccessEvent with rCode; other body
     * codes post nothing. In contrast, tagExists treats -2 as success.
     */
    private void handleSimpleResponse(Response<SimpleResponse> response, int rCode) {
        int code = response.code();

        SimpleResponse simpleResponse = response.body();
        if (code == HTTP_OK) {
            int flag = simpleResponse.getCode();
            switch (flag) {

                case -1:
                case -2:
                    BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_entree_invalide)));
                    break;
                case 0:
                    BusProvider.getInstance().post(new SuccessEvent(0, TAG, rCode));
                    break;
            }

        } else if (code == HTTP_INTERNAL_SERVER_ERROR) {
            Log.w(TAG, "500 - Internal Server Error");
            BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_error_500)));
        } else if (code == HTTP_NOT_FOUND) {
            BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_404_not_found)));
        } else {
            String error = rootContext.getString(R.string.api_no_network);
            Log.w(TAG, "HTTP Code [" + code + "]");
            BusProvider.getInstance().post(new ErrorEvent(error));
        }
    }

    public void findByCriteria(UserCriteriaRequest userCriteriaRequest, final int rCode) {
    }

    /**
     * Requests the points of sale nearest to lat/lng for the given root card and deposit id.
     * Unlike handleListResponse, the UsersListingEvent posted here carries no rCode, and the
     * failure path posts the no-network error without logging.
     */
    public void getClosestPdv(String rootCardId, double lat, double lng, int depositsId) {
            Call<ListResponse> listResponseCall = userAPI.getClosestPdv(
                    new FindClosestPdvRequest(rootCardId,
                            lat,
                            lng,
                            depositsId));

            listResponseCall.enqueue(new Callback<ListResponse>() {
                @Override
                public void onResponse(Response<ListResponse> response, Retrofit retrofit) {

                    int code = response.code();
                    ListResponse listResponse = response.body();
                    if (code == HTTP_OK) {

                        if (listResponse.getCode() == 0) {
                            BusProvider.getInstance().post(new UsersListingEvent(listResponse.users()));
                        } else {
                            BusProvider.getInstance().post(new ErrorEvent(listResponse.getMessage()));
                        }
                    } else if (code == HTTP_INTERNAL_SERVER_ERROR) {
                        Log.w(TAG, "500 - Internal Server Error");
                        BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_error_500)));
                    } else if (code == HTTP_NOT_FOUND) {
                        BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_404_not_found)));
                    } else {
                        String error = rootContext.getString(R.string.api_no_network);
                        Log.w(TAG, "HTTP Code [" + code + "]");
                        BusProvider.getInstance().post(new ErrorEvent(error));
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    String error = rootContext.getString(R.string.api_no_network);
                    BusProvider.getInstance().post(new ErrorEvent(error));
                }
            });

        }

    /**
     * Replaces oldTag with newTag on the server; handleSimpleResponse reports the outcome.
     * syncTags replays stored tag changes through the same endpoint.
     */
    public void updateTag(String oldTag, String newTag, final int rCode) {
        Call<SimpleResponse> simpleResponseCall = userAPI.updateTag(new UpdateTagRequest(oldTag, newTag));
        simpleResponseCall.enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Response<SimpleResponse> response, Retrofit retrofit) {
                handleSimpleResponse(response,rCode);
            }

            @Override
            public void onFailure(Throwable t) {
                handleFailure();
            }
        });
    }

    /**
     * Same flow as findByCard, but the lookup key is sent as a TagRequest.
     */
    public void findByTag(String tag, final int rCode) {
        Call<UserResponse> userResponseCall=userAPI.findByTag(new TagRequest(tag));
        userResponseCall.enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Response<UserResponse> response, Retrofit retrofit) {
                handleUserResponse(response, rCode);
            }

            @Override
            public void onFailure(Throwable t) {
                handleFailure();
            }
        });
    }

    /**
     * Sends the raw scanned code as a FindRequest; the reply is handled exactly like the card and
     * tag lookups.
     */
    public void find(String scannedCode, final int rCode) {
        Call<UserResponse> userResponseCall = userAPI.find(new FindRequest(scannedCode));

        userResponseCall.enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Response<UserResponse> response, Retrofit retrofit) {
                handleUserResponse(response,rCode);
            }

            @Override
            public void onFailure(Throwable t) {
                handleFailure();
            }
        });
    }
    /**
     * Checks whether a card id is already in use. -1 posts DuplicatedCardEvent with the server
     * message, and 0 posts SuccessEvent with rCode. Unlike tagExists, -2 is not treated as success
     * and, like any other code, posts nothing.
     */
    public void duplicatedCard(String cardId, final int rCode) {
        Call<SimpleResponse> simpleResponseCall = userAPI.duplicatedCard(new CardRequest(cardId));
        simpleResponseCall.enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Response<SimpleResponse> response, Retrofit retrofit) {
                int code = response.code();
                SimpleResponse simpleResponse = response.body();
                if (code == HTTP_OK) {
                    int flag = simpleResponse.getCode();
                    switch (flag) {
                        case -1:
                            BusProvider.getInstance().post(new DuplicatedCardEvent(simpleResponse.getMessage()));
                            break;
                        case 0:
                            BusProvider.getInstance().post(new SuccessEvent(0, TAG, rCode));
                            break;
                    }

                } else if (code == HTTP_INTERNAL_SERVER_ERROR) {
                    Log.w(TAG, "500 - Internal Server Error");
                    BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_error_500)));
                } else if (code == HTTP_NOT_FOUND) {
                    BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_404_not_found)));
                } else {
                    String error = rootContext.getString(R.string.api_no_network);
                    Log.w(TAG, "HTTP Code [" + code + "]");
                    BusProvider.getInstance().post(new ErrorEvent(error));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                handleFailure();
            }
        });
    }

    /**
     * Replaces oldCard with newCard; handleSimpleResponse reports the outcome. syncCards replays
     * stored card changes through the same endpoint.
     */
    public void updateCardId(String oldCard, String newCard, final int rCode) {
        Call<SimpleResponse> simpleResponseCall = userAPI.updateCardId(new UpdateCardRequest(oldCard, newCard));
        simpleResponseCall.enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Response<SimpleResponse> response, Retrofit retrofit) {
                handleSimpleResponse(response, rCode);
            }

            @Override
            public void onFailure(Throwable t) {
                handleFailure();
            }
        });
    }

    /**
     * Registers a new user. On 200, code 0 posts UserCreatedEvent with the first result's message,
     * so a success reply must carry at least one entry in results. Codes -5 and -2996 both post
     * FormErrorEvent with the whole results list. Other body codes post nothing.
     */
    public void createUser(final User newUser, final int rCode) {

        Call<UserCreationResponse> userCreationResponseCall = userAPI.createUser(
                new NewUserRequest(newUser));
        userCreationResponseCall.enqueue(new Callback<UserCreationResponse>() {
            @Override
            public void onResponse(Response<UserCreationResponse> response, Retrofit retrofit) {
                int code = response.code();
                UserCreationResponse userCreationResponse = response.body();
                if (code == HTTP_OK) {
                    int uCode = userCreationResponse.getCode();
                    List<ResponseMessage> results = userCreationResponse.getResults();
                    if (uCode == 0) {
                        String sMsg = results.get(0).getMessage();
                        BusProvider.getInstance().post(new UserCreatedEvent(sMsg, rCode));
                    } else if (uCode == -5) {
                        BusProvider.getInstance().post(new FormErrorEvent(results, rCode));
                    } else if (uCode == -2996) {
                        BusProvider.getInstance().post(new FormErrorEvent(results, rCode));

                    }
                } else if (code == HTTP_INTERNAL_SERVER_ERROR) {
                    Log.w(TAG, "500 - Internal Server Error");
                    BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_error_500)));
                } else if (code == HTTP_NOT_FOUND) {
                    BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_404_not_found)));
                } else {
                    String error = rootContext.getString(R.string.api_no_network);
                    Log.w(TAG, "HTTP Code [" + code + "]");
                    BusProvider.getInstance().post(new ErrorEvent(error));
                }

            }

            @Override
            public void onFailure(Throwable t) {
                // String.valueOf turns a null exception message into the text "null", so the log
                // call always gets a string. The tag here is the literal class name, not TAG.
                Log.w("UserService", String.valueOf(t.getMessage()));
                handleFailure();
            }
        });

    }

    /**
     * Builds a User from form fields and sends it through the same createUser endpoint. Unlike
     * createUser, code 0 posts a plain SuccessEvent with rCode, and any non-zero code posts
     * FormErrorEvent. bindValuesToUser runs before enqueueing, so a bad lat, lng or type throws in
     * the caller's thread instead of producing an event.
     */
    public void updatePOS(final Map<String,String> formData, final int rCode) {
        final User user = bindValuesToUser(formData);

        Call<UserCreationResponse> userCreationResponseCall = userAPI.createUser(new NewUserRequest(user));
        userCreationResponseCall.enqueue(new Callback<UserCreationResponse>() {
            @Override
            public void onResponse(Response<UserCreationResponse> response, Retrofit retrofit) {
                int code = response.code();
                UserCreationResponse userCreationResponse = response.body();
                if (code == HTTP_OK) {
                    int uCode = userCreationResponse.getCode();
                    if (uCode == 0) {
                        BusProvider.getInstance().post(new SuccessEvent(0, TAG, rCode));
                    } else {
                        BusProvider.getInstance().post(new FormErrorEvent(userCreationResponse.getResults(), rCode));
                    }

                } else if (code == HTTP_INTERNAL_SERVER_ERROR) {
                    Log.w(TAG, "500 - Internal Server Error");
                    BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_error_500)));
                } else if (code == HTTP_NOT_FOUND) {
                    BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_404_not_found)));
                } else {
                    String error = rootContext.getString(R.string.api_no_network);
                    Log.w(TAG, "HTTP Code [" + code + "]");
                    BusProvider.getInstance().post(new ErrorEvent(error));
                }

            }

            @Override
            public void onFailure(Throwable t) {
                handleFailure();

            }
        });
    }

    /**
     * Uploads locally stored users with one call per user. The calls run concurrently, so replies
     * may arrive in any order. No events are posted; the only effect is the local update when the
     * server accepts a user.
     */
    public void sendUsers(List<User> notPersistedUsers) {

        // Each user is final so its callback updates the record it was sent for, even after the
        // loop has moved on.
        for(final User user:notPersistedUsers){
            Call<UserCreationResponse> userCreationResponseCall = userAPI.createUser(
                    new NewUserRequest(user));
            userCreationResponseCall.enqueue(new Callback<UserCreationResponse>() {
                @Override
                public void onResponse(Response<UserCreationResponse> response, Retrofit retrofit) {
                    int code = response.code();
                    UserCreationResponse userCreationResponse = response.body();
                    if (code == HTTP_OK) {
                        if (userCreationResponse.getCode() == 0) {

                            // The status is set before save() so the stored record shows the
                            // upload. Any outcome other than 200 with code 0, including transport
                            // failure, leaves the record untouched.
                            user.setStatus("done");
                            user.save();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {

                }
            });
        }
    }

    /**
     * Maps string form values onto a new User. Keys read: lastName, firstName, cardID, tagID,
     * city, phone, cin, type, address, depositary, lat, lng, rootCardId; a missing key leaves that
     * field null. Password and username are empty strings, and points start at 0.
     */
    private User bindValuesToUser(Map<String,String> entry_value) {
        User user = new User();
        user.setPassword("");
        user.setUsername("");
        user.setLastName(entry_value.get("lastName"));
        user.setFirstName(entry_value.get("firstName"));
        user.setCardID(entry_value.get("cardID"));
        user.setTagID(entry_value.get("tagID"));
        user.setCity(entry_value.get("city"));
        user.setPhone(entry_value.get("phone"));
        user.setCin(entry_value.get("cin"));
        user.setType(entry_value.get("type"));
        user.setAddress(entry_value.get("address"));
        user.setDepositary(entry_value.get("depositary"));
        // Double.valueOf throws NumberFormatException for text like "abc" and NullPointerException
        // when the key is absent. Both lat and lng must therefore be present and numeric, for
        // example "33.57".
        user.setLat(Double.valueOf(entry_value.get("lat")));
        user.setLng(Double.valueOf(entry_value.get("lng")));
        // type must not be null, since getRole and getDriverState call equals on it; one value
        // drives type, role and driver state.
        user.setRole(getRole(entry_value.get("type")));
        user.setDriverState(getDriverState(entry_value.get("type")));
       user.setRootCardId(entry_value.get("rootCardId"));
        user.setPoints(0d);
        return user;
    }

    /**
     * Passes the type through as the role only for the three listed values. Anything else, such as
     * "Client", yields an empty role. Matching is exact and case-sensitive, so "pos" also gives
     * "".
     */
    protected String getRole(String type) {
        String role = "";
        if (type.equals("Agent de depot")) {
            role = "Agent de depot";
        } else if (type.equals("Camionneur")) {
            role = "Camionneur";
        } else if (type.equals("POS")) {
            role = "POS";
        }
        return role;
    }
    /**
     * A type of exactly "Camionneur" starts in state "sortie"; every other type gets "none".
     */
    protected String getDriverState(String type) {
        String state = "none";
        if (type.equals("Camionneur")) {
            state = "sortie";
        }
        return state;
    }

    /**
     * Sends the caller's criteria object unchanged as the request body; handleListResponse handles
     * the reply.
     */
    public void findAll(UserCriteriaRequest userCriteriaRequest, final int rCode) {

        Call<ListResponse> listResponseCall = userAPI.findAll(userCriteriaRequest);
        listResponseCall.enqueue(new Callback<ListResponse>() {
            @Override
            public void onResponse(Response<ListResponse> response, Retrofit retrofit) {
                handleListResponse(response,rCode);
            }

            @Override
            public void onFailure(Throwable t) {
                handleFailure();
            }
        });
    }

    /**
     * Loads all depositaries. On code 0 it posts LoadedDepositariesEvent with the list; otherwise
     * it posts ErrorEvent with the server message. No rCode is involved, so every subscriber to
     * that event receives it.
     */
    public void getAllDepositaries() {
        Call<DepositariesResponse> allDepositaries = userAPI.getAllDepositaries();
        allDepositaries.enqueue(new Callback<DepositariesResponse>() {
            @Override
            public void onResponse(Response<DepositariesResponse> response, Retrofit retrofit) {

                int code = response.code();
                DepositariesResponse depositariesResponse = response.body();
                if (code == HTTP_OK) {

                    if (depositariesResponse.getCode() == 0) {
                        BusProvider.getInstance().post(new LoadedDepositariesEvent(depositariesResponse.getDeposits()));
                    } else {
                        BusProvider.getInstance().post(new ErrorEvent(depositariesResponse.getMessage()));
                    }
                } else if (code == HTTP_INTERNAL_SERVER_ERROR) {
                    Log.w(TAG, "500 - Internal Server Error");
                    BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_error_500)));
                } else if (code == HTTP_NOT_FOUND) {
                    BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_404_not_found)));
                } else {
                    String error = rootContext.getString(R.string.api_no_network);
                    Log.w(TAG, "HTTP Code [" + code + "]");
                    BusProvider.getInstance().post(new ErrorEvent(error));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                handleFailure();
            }
        });
    }

    /**
     * Same pattern for member types: LoadedTypesEvent on code 0, otherwise the server message as
     * an error.
     */
    public void getAllTypes() {
        Call<TypesResponse> allTypes = userAPI.getAllTypes();
        allTypes.enqueue(new Callback<TypesResponse>() {
            @Override
            public void onResponse(Response<TypesResponse> response, Retrofit retrofit) {
                int code = response.code();

                TypesResponse typesResponse = response.body();
                if (code == HTTP_OK) {

                    if (typesResponse.getCode() == 0) {
                        BusProvider.getInstance().post(new LoadedTypesEvent(typesResponse.getTypes()));
                    } else {
                        BusProvider.getInstance().post(new ErrorEvent(typesResponse.getMessage()));
                    }
                } else if (code == HTTP_INTERNAL_SERVER_ERROR) {
                    Log.w(TAG, "500 - Internal Server Error");
                    BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_error_500)));
                } else if (code == HTTP_NOT_FOUND) {
                    BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_404_not_found)));
                } else {
                    String error = rootContext.getString(R.string.api_no_network);
                    Log.w(TAG, "HTTP Code [" + code + "]");
                    BusProvider.getInstance().post(new ErrorEvent(error));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                handleFailure();
            }
        });
    }

    /**
     * Shared by findAll and listByDepositAndType. On code 0 it posts UsersListingEvent with the
     * users and rCode; otherwise it posts the server message as an error. Statuses map to the same
     * localized strings as in handleUserResponse.
     */
    private void handleListResponse(Response<ListResponse> response, int rCode) {
        int code = response.code();
        ListResponse listResponse = response.body();
        if (code == HTTP_OK) {

            if (listResponse.getCode() == 0) {
                BusProvider.getInstance().post(new UsersListingEvent(listResponse.users(), rCode));
            } else {
                BusProvider.getInstance().post(new ErrorEvent(listResponse.getMessage()));
            }
        } else if (code == HTTP_INTERNAL_SERVER_ERROR) {
            Log.w(TAG, "500 - Internal Server Error");
            BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_error_500)));
        } else if (code == HTTP_NOT_FOUND) {
            BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_404_not_found)));
        } else {
            String error = rootContext.getString(R.string.api_no_network);
            Log.w(TAG, "HTTP Code [" + code + "]");
            BusProvider.getInstance().post(new ErrorEvent(error));
        }
    }

    /**
     * Lists members of one deposit filtered by member type id; both ids are sent as given, and
     * handleListResponse handles the reply.
     */
    public void listByDepositAndType(int depositId, int memberTypeId, final int rCode) {
        Call<ListResponse> byDepositary= userAPI.findByDepositary(new FindByDepotRequest(depositId,memberTypeId));
                byDepositary.enqueue(new Callback<ListResponse>() {
                    @Override
                    public void onResponse(Response<ListResponse> response, Retrofit retrofit) {
                        handleListResponse(response, rCode);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        handleFailure();
                    }
                });
    }

    /**
     * Replays phone changes stored locally, each through the same endpoint as updatePhoneNumber. A
     * stored request is deleted only when the server answers 200 with code 0. Other body codes,
     * other statuses and transport failures keep it stored for a later sync. The calls run
     * concurrently, and no events are posted.
     */
    public void syncPhones(){
        OfflineRepository offlineRepository = new OfflineRepository();
        List<ChangePhoneRequest> pendingPhones = offlineRepository.pendingPhoneRequest();
        if(pendingPhones.size()>0){
            for(final ChangePhoneRequest change:pendingPhones){

                Call<SimpleResponse> simpleResponseCall = userAPI.updatePhoneNumber(new UpdatePhoneRequest(change.getTag(),
                        change.getPhone(),change.getFirstname(),change.getLastname()));
                simpleResponseCall.enqueue(new Callback<SimpleResponse>() {
                    @Override
                    public void onResponse(Response<SimpleResponse> response, Retrofit retrofit) {
                        int code = response.code();
                        SimpleResponse simpleResponse = response.body();
                        if (code == HTTP_OK) {
                            int flag = simpleResponse.getCode();
                            switch (flag) {
                                case 0:
                                    // change is final so the callback deletes the exact stored
                                    // request whose replay succeeded, even though the loop has
                                    // already moved on.
                                    change.delete();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {

                    }
                });
            }
        }
    }

    /**
     * Same replay as syncPhones, but for stored tag changes sent to the updateTag endpoint. Each
     * request is deleted only after a 200 reply with code 0.
     */
    public void syncTags() {
        OfflineRepository offlineRepository = new OfflineRepository();
        List<TagChangeRequest> pendingTags = offlineRepository.pendingTagRequest();
        if(pendingTags.size()>0){
            for(final TagChangeRequest change:pendingTags){

                Call<SimpleResponse> simpleResponseCall = userAPI.updateTag(new UpdateTagRequest(change.getOldTag(),
                        change.getNewTag()));
                simpleResponseCall.enqueue(new Callback<SimpleResponse>() {
                    @Override
                    public void onResponse(Response<SimpleResponse> response, Retrofit retrofit) {
                        int code = response.code();
                        SimpleResponse simpleResponse = response.body();
                        if (code == HTTP_OK) {
                            int flag = simpleResponse.getCode();
                            switch (flag) {
                                case 0:
                                    change.delete();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {

                    }
                });
            }
        }
    }

    /**
     * Same replay as syncPhones, but for stored card changes sent to the updateCardId endpoint.
     * Each request is deleted only after a 200 reply with code 0.
     */
    public void syncCards() {
        OfflineRepository offlineRepository = new OfflineRepository();
        List<CardChangeRequest> pendingCards = offlineRepository.pendingCardRequest();
        if(pendingCards.size()>0){
            for(final CardChangeRequest change:pendingCards){

                Call<SimpleResponse> simpleResponseCall = userAPI.updateCardId(new UpdateCardRequest(change.getOldCard(),
                        change.getNewCard()));
                simpleResponseCall.enqueue(new Callback<SimpleResponse>() {
                    @Override
                    public void onResponse(Response<SimpleResponse> response, Retrofit retrofit) {
                        int code = response.code();
                        SimpleResponse simpleResponse = response.body();
                        if (code == HTTP_OK) {
                            int flag = simpleResponse.getCode();
                            switch (flag) {
                                case 0:
                                    change.delete();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {

                    }
                });
            }
        }
    }

    /**
     * Loads the city list. On code 0 it posts LoadedVillesEvent; the second argument is a fixed
     * constant rather than a caller-supplied rCode. A non-zero code posts the server message as an
     * error.
     */
    public void getAllVilles() {

        Call<VillesResponse> allVilles = userAPI.getAllVilles();
        allVilles.enqueue(new Callback<VillesResponse>() {
            @Override
            public void onResponse(Response<VillesResponse> response, Retrofit retrofit) {
                int code = response.code();

                VillesResponse villeResponse = response.body();
                if (code == HTTP_OK) {

                    if (villeResponse.getCode() == 0) {
                        BusProvider.getInstance().post(new LoadedVillesEvent(villeResponse.getVilles(),96472));
                    } else {
                        BusProvider.getInstance().post(new ErrorEvent(villeResponse.getMessage()));
                    }
                } else if (code == HTTP_INTERNAL_SERVER_ERROR) {
                    Log.w(TAG, "500 - Internal Server Error");
                    BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_error_500)));
                } else if (code == HTTP_NOT_FOUND) {
                    BusProvider.getInstance().post(new ErrorEvent(rootContext.getString(R.string.api_404_not_found)));
                } else {
                    String error = rootContext.getString(R.string.api_no_network);
                    Log.w(TAG, "HTTP Code [" + code + "]");
                    BusProvider.getInstance().post(new ErrorEvent(error));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                handleFailure();
            }
        });
    }

    /**
     * Sends a VisiteRequest built from the root and guest card ids; callers get no event back for
     * this call.
     */
    public void doVisite(String rootCardId,String guestCardId){
        Call<SimpleResponse> simpleResponseCall=userAPI.doVisite(new VisiteRequest(rootCardId,guestCardId));
        simpleResponseCall.enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Response<SimpleResponse> response, Retrofit retrofit) {
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }
}
