package com.jalnotor.acr.android.api.gauntlet.comicstreamer;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of /folders and /folders/{id}: the folder's path on the server ("current", empty for the
 * root) and its sub-folders.
 */
public class ComicStreamerFolders {

    @SerializedName("current")
    public String path;

    @SerializedName("folders")
    public List<ComicStreamerFolder> listFolders;
}
