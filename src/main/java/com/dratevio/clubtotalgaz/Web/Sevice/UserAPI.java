/*
 * Declares the member-related server calls as Retrofit POST methods, each path resolved relative
 * to ENDPOINT, so Find becomes api/Find. Calls with a @Body parameter serialise that request
 * object as the body. The three lookups share UserResponse, the six checks and updates share
 * SimpleResponse, and the three list queries share ListResponse.
 */
package com.dratevio.clubtotalgaz.Web.Sevice;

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
import com.dratevio.clubtotalgaz.Web.Response.SimpleResponse;
import com.dratevio.clubtotalgaz.Web.Response.TypesResponse;
import com.dratevio.clubtotalgaz.Web.Response.UserCreationResponse;
import com.dratevio.clubtotalgaz.Web.Response.UserResponse;
import com.dratevio.clubtotalgaz.Web.Response.VillesResponse;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.POST;

public interface UserAPI {
    String ENDPOINT = "http://app.example/index.php/api/";

    @POST("Newmember")
    Call<UserCreationResponse> createUser(@Body NewUserRequest request);

    @POST("Find")
    Call<UserResponse> find(@Body FindRequest request);

    /**
     * Uses the same server path as LoginAPI.driverLogin, without the trailing slash.
     */
    @POST("Findbycard")
    Call<UserResponse> findByCard(@Body CardRequest cardId);

    @POST("Tagexists")
    Call<SimpleResponse> tagExists(@Body TagRequest tagId);

    @POST("DuplicatedCard")
    Call<SimpleResponse> duplicatedCard(@Body CardRequest cardId);

    @POST("Visite")
    Call<SimpleResponse> doVisite(@Body VisiteRequest request);

    @POST("FindByTag")
    Call<UserResponse> findByTag(@Body TagRequest tagId);

    @POST("Updatecard")
    Call<SimpleResponse> updateCardId(@Body UpdateCardRequest request);

    @POST("Updatephone")
    Call<SimpleResponse> updatePhoneNumber(@Body UpdatePhoneRequest request);

    /**
     * The three getAll methods take no parameters, so only the path selects what the server
     * returns.
     */
    @POST("MemberTypes")
    Call<TypesResponse> getAllTypes();

    @POST("Deposits")
    Call<DepositariesResponse> getAllDepositaries();

    @POST("Villes")
    Call<VillesResponse> getAllVilles();

    @POST("FindAll")
    Call<ListResponse> findAll(@Body UserCriteriaRequest request);

    /**
     * Method name and path differ: findByDepositary posts its FindByDepotRequest to GetByType.
     */
    @POST("GetByType")
    Call<ListResponse> findByDepositary(@Body FindByDepotRequest request);

    @POST("Updatetag")
    Call<SimpleResponse> updateTag(@Body UpdateTagRequest request);

    /**
     * Returns a ListResponse like findAll, with a FindClosestPdvRequest as the body.
     */
    @POST("ClosestPdv")
    Call<ListResponse> getClosestPdv(@Body FindClosestPdvRequest request);
}
