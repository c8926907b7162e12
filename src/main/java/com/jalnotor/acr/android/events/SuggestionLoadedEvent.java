/*
 * Event that carries one loaded ComicBookInfo suggestion to subscribers. The field is
 * package-visible, so same-package code can reach it directly.
 */
package com.jalnotor.acr.android.events;

import com.jalnotor.acr.android.api.ComicBookInfo.ComicBookInfo;

public class SuggestionLoadedEvent {

    ComicBookInfo comicBookInfo;

    public SuggestionLoadedEvent(ComicBookInfo info) {
        this.comicBookInfo = info;
    }

    public ComicBookInfo getComicBookInfo() {
        return comicBookInfo;
    }

}
