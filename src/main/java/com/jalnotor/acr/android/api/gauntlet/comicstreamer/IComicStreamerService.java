/*
 * Retrofit description of the comic server's REST calls. Every call carries the api_key as a query
 * parameter, and the overloads without a folder id ask for the top level.
 */
package com.jalnotor.acr.android.api.gauntlet.comicstreamer;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Path;
import retrofit.http.Query;

@SuppressWarnings("unused")
public interface IComicStreamerService {

    @GET("/folders")
    ComicStreamerFolders folders(@Query("api_key") String apiKey);

    @GET("/folders/{id}")
    ComicStreamerFolders folders(@Path("id") String folderId, @Query("api_key") String apiKey);

    @GET("/comiclist")
    ComicStreamerLibrary listComics(@Query("api_key") String apiKey);

    @GET("/comiclist")
    ComicStreamerLibrary listComics(@Query("api_key") String apiKey, @Query("folder") String folderId);

    /**
     * Returned as a raw Response so the archive body can be streamed to a file.
     */
    @GET("/comic/{id}/file")
    @Headers({"Content-Type: application/zip"})
    Response downloadComic(@Path("id") String comicId, @Query("api_key") String apiKey);

}
