/*
 * Carries the result of loading the market book catalog for one category. The two-argument
 * constructor leaves the book list null, so a failure can be reported without any books.
 */
package com.jalnotor.acr.android.events;

import com.jalnotor.acr.android.api.ComicBookInfo.MarketBook;

import java.util.List;

public class BooksCatalogLoadedEvent {

    /**
     * Defaults to false, but both constructors overwrite it.
     */
    private boolean success = false;
    private int category;
    private List<MarketBook> listBooks;

    public BooksCatalogLoadedEvent(boolean success, int category) {
        this.success = success;
        this.category = category;
    }

    public BooksCatalogLoadedEvent(boolean success, int category, List<MarketBook> listBooks) {
        this.success = success;
        this.category = category;
        this.listBooks = listBooks;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCategory() {
        return category;
    }

    public List<MarketBook> getListBooks() {
        return listBooks;
    }
}
