package com.jalnotor.acr.android.api.gauntlet.box;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.Streaming;

/**
 * The token calls run against the auth host (https://app.box.com/api/), the others against the
 * API host (https://api.box.com/2.0/) with the access token in the Authorization header.
 */
public interface IBoxService {

    @FormUrlEncoded
    @POST("/oauth2/token")
    BoxAccessToken authToken(@Field("grant_type") String grantType,
                             @Field("code") String code,
                             @Field("client_id") String clientId,
                             @Field("client_secret") String clientSecret,
                             @Field("redirect_uri") String redirectUri);

    @FormUrlEncoded
    @POST("/oauth2/token")
    BoxAccessToken refreshToken(@Field("grant_type") String grantType,
                                @Field("refresh_token") String refreshToken,
                                @Field("client_id") String clientId,
                                @Field("client_secret") String clientSecret);

    /**
     * "0" is the root folder. Box answers at most limit items (up to 1000).
     */
    @GET("/folders/{id}/items")
    BoxData folderItems(@Path("id") String folderId, @Query("limit") int limit);

    /**
     * Streamed, so the file is not held in memory.
     */
    @Streaming
    @GET("/files/{id}/content")
    Response downloadFile(@Path("id") String fileId);
}
