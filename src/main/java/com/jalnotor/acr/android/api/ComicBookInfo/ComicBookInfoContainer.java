/*
 * Gson wrapper in which the metadata sits under the JSON key "ComicBookInfo/1.0", beside an app
 * id.
 */
package com.jalnotor.acr.android.api.ComicBookInfo;

import com.google.gson.annotations.SerializedName;

public class ComicBookInfoContainer
{
    public String appId;

    @SerializedName("ComicBookInfo/1.0")
    public ComicBookInfo comicBookInfo;
}
