/*
 * Holds the user's local comics, collections, SD card path, last-read comic, reading statistics
 * and access flags. clone copies every field into a new User.
 */
package com.jalnotor.acr.android.models;

import java.util.ArrayList;
import java.util.List;

public class User
{
    // Contains all local libraries
    public List<Comic> listComics = new ArrayList<>();

    // Contains all collections
    public List<ComicsCollection> listCollections = new ArrayList<>();
    public String sdCardPath = "/storage/extSdCard";

    // Last read comic
    public Comic lastReadComic;
    public long lastReadComicUpdate = System.currentTimeMillis();

    // Statistics
    public int numberOfReadPages = 0;
    public int minutesSpentOnTheApp = 0;

    public boolean hasAccessToSnapshots = false;
    public boolean hasAccessToPdf = false;

    public boolean canSuggestCollections = true;

    private boolean hasAccessToG = false;

    public boolean isHasAccessToG()
    {
        return hasAccessToG;
    }

    public void setHasAccessToG(boolean hasAccessToG)
    {
        this.hasAccessToG = hasAccessToG;
    }

    public static User clone(User user)
    {
        User clone = new User();
        clone.sdCardPath = user.sdCardPath;

        clone.lastReadComicUpdate = user.lastReadComicUpdate;
        clone.numberOfReadPages = user.numberOfReadPages;
        clone.minutesSpentOnTheApp = user.minutesSpentOnTheApp;

        clone.hasAccessToSnapshots = user.hasAccessToSnapshots;
        clone.hasAccessToPdf = user.hasAccessToPdf;

        clone.canSuggestCollections = user.canSuggestCollections;
        clone.hasAccessToG = user.hasAccessToG;

        // Both lists are new, so adding or removing entries leaves the original user's lists
        // untouched. The Comic and ComicsCollection objects inside them are still shared.
        clone.listComics = new ArrayList<>(user.listComics);
        clone.listCollections = new ArrayList<>(user.listCollections);
        // Comic.clone returns null for a null last-read comic. Otherwise it makes a new Comic that
        // still shares the same listPages list.
        clone.lastReadComic = Comic.clone(user.lastReadComic);

        return clone;
    }
}
