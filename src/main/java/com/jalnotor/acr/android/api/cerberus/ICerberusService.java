package com.jalnotor.acr.android.api.cerberus;

import com.jalnotor.acr.android.api.ComicBookInfo.ComicBookInfo;
import com.jalnotor.acr.android.api.ComicBookInfo.MarketBook;

import java.util.List;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The Cerberus service: metadata shared between users, keyed by comic name, and the market's book
 * catalog.
 */
public interface ICerberusService {

    /**
     * The metadata known for a comic name. An unknown name answers 404.
     */
    @GET("/metadata")
    ComicBookInfo metadata(@Query("name") String comicName);

    /**
     * Stores the metadata under its title.
     */
    @POST("/metadata")
    Response uploadMetadata(@Body ComicBookInfo metadata);

    /**
     * The books of a category, by its index in market_categories.
     */
    @GET("/catalog/{category}")
    List<MarketBook> catalog(@Path("category") int category);

}
