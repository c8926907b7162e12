/*
 * One Box folder entry; isFolder is true only when type equals "folder", false when type is null.
 */
package com.jalnotor.acr.android.api.gauntlet.box;

public class BoxItem {

    public static final String FOLDER_TYPE = "folder";

    public String id;
    public String name;
    public String type;

    public boolean isFolder() {
        return FOLDER_TYPE.equals(type);
    }
}
