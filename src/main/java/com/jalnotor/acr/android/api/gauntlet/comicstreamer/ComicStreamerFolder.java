package com.jalnotor.acr.android.api.gauntlet.comicstreamer;

import com.google.gson.annotations.SerializedName;

/**
 * A folder entry: its name (the full path for the root folders) and its "/folders/..." URL path.
 */
public class ComicStreamerFolder {

    public String name;

    @SerializedName("url_path")
    public String urlPath;
}
