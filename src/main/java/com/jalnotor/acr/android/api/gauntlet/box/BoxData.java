package com.jalnotor.acr.android.api.gauntlet.box;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Items of a folder: the JSON "entries" array.
 */
public class BoxData {
    @SerializedName("entries")
    List<BoxItem> listItems;
}
