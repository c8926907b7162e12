/*
 * Retrofit description of the OneDrive token and file calls. OnedriveApi binds it to the login
 * host for the two token POSTs and to the API host for the rest, where access_token is added to
 * every request.
 */
package com.jalnotor.acr.android.api.gauntlet.onedrive;

import com.jalnotor.acr.android.api.gauntlet.box.BoxAccessToken;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * https://apis.live.net/v5.0/
 */
@SuppressWarnings("unused")
public interface IOnedriveService {

    /**
     * Both token calls give back the same BoxAccessToken shape, which OnedriveApi caches as JSON.
     */
    @FormUrlEncoded
    @POST("/oauth20_token.srf")
    BoxAccessToken refreshToken(@Field("grant_type") String grantType,
                                @Field("refresh_token") String refreshToken,
                                @Field("client_id") String clientId,
                                @Field("client_secret") String clientSecret);

    @FormUrlEncoded
    @POST("/oauth20_token.srf")
    BoxAccessToken authToken(@Field("grant_type") String grantType,
                             @Field("code") String code,
                             @Field("client_id") String clientId,
                             @Field("client_secret") String clientSecret,
                             @Field("redirect_uri") String redirectUri);

    /**
     * Returns a single item, which OnedriveApi wraps in a one-element list for folder id "0".
     */
    @GET("/me/skydrive")
    OnedriveItem allFolders();

    @GET("/{id}/files")
    OnedriveData folders(@Path("id") String id);

    @GET("/{id}/content")
    Response downloadComic(@Path("id") String comicId);

}
