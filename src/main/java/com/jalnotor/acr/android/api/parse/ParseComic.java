/*
 * Per-comic reading state kept in the user's synced extension: page position, read count, favorite
 * flag and last change time.
 */
package com.jalnotor.acr.android.api.parse;

public class ParseComic {

    public String name;

    public int currentPageIndex = 0;

    public int readTimesCount = 0;

    public boolean isFavoriteOne = false;

    public long lastUpdate = System.currentTimeMillis();

    public ParseComic(String name) {
        this.name = name;
    }

    public void prepareForSave() {
        this.lastUpdate = System.currentTimeMillis();
    }

}
