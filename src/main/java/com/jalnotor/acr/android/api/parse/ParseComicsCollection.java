/*
 * Synced form of a user collection: its name, its tags and the names of the comics in it, with a
 * timestamp that is refreshed before saving.
 */
package com.jalnotor.acr.android.api.parse;

import java.util.ArrayList;
import java.util.List;

public class ParseComicsCollection {

    public String name;
    public String tags;
    public long lastUpdate = System.currentTimeMillis();

    public List<String> listComicsName = new ArrayList<>();

    public void prepareForSave() {
        this.lastUpdate = System.currentTimeMillis();
    }

}
