/*
 * Gson target for one OneDrive entry; isFolder is true only when type equals "folder", so a
 * missing type counts as a file.
 */
package com.jalnotor.acr.android.api.gauntlet.onedrive;

import com.google.gson.annotations.SerializedName;

public class OnedriveItem {

    public static final String FOLDER_TYPE = "folder";

    public String id;
    public String name;
    public String type;

    @SerializedName("upload_location")
    public String uploadLocation;

    public boolean isFolder() {
        if (type == null)
            return false;

        return type.equals(FOLDER_TYPE);
    }
}
