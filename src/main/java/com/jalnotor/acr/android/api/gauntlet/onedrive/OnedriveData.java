/*
 * Gson target for a folder listing; the JSON data array fills listItems.
 */
package com.jalnotor.acr.android.api.gauntlet.onedrive;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OnedriveData {
    @SerializedName("data")
    List<OnedriveItem> listItems;
}
