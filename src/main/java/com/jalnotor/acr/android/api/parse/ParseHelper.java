/*
 * Static bridge between the app's local user model and the Parse user account. Counters for pages
 * read, minutes spent and comics read are Parse user fields changed with atomic increments, while
 * per-comic and per-collection state lives in a ParseUserExtension stored as JSON under its own
 * key. That extension is parsed once and cached statically, so each change mutates the cached
 * object and is then written back. Nothing here saves the user; changes are only put on the
 * current user object for a later save.
 */
package com.jalnotor.acr.android.api.parse;

import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.models.ComicsCollection;
import com.jalnotor.acr.android.models.User;
import com.jalnotor.acr.android.tools.DataContainer;
import com.parse.ParseUser;

import java.util.List;

public abstract class ParseHelper {

    public static final String KEY_LAST_READ_COMIC = "lastReadComic";
    public static final String KEY_TOTAL_PAGES_READ = "totalPagesRead";
    public static final String KEY_ELLAPSED_TIME = "ellapsedTime";
    public static final String KEY_ELLAPSED_TIME_ANDROID = "ellapsedTimeAndroid";
    public static final String KEY_TOTAL_COMICS_READ = "totalComicsRead";
    public static final String KEY_USER_EXTENSION = "ellapsedTime";

    /**
     * Cached extension of the current user, shared by every method; only refreshUserExtension
     * clears it.
     */
    private static ParseUserExtension parseUserExtension;

    /**
     * Copies a local user's totals and library onto a Parse user. Totals are added with increment,
     * so they sum with any values already stored: 40 local pages on top of 100 stored gives 140.
     * Returns at once for a null user; any exception is printed and swallowed, which leaves the
     * fields set so far in place.
     */
    public static void initUser(ParseUser parseUser, User user) {

        if (user == null) {
            return;
        }

        try {

            parseUser.increment(KEY_TOTAL_PAGES_READ, user.numberOfReadPages);
            parseUser.increment(KEY_ELLAPSED_TIME, user.minutesSpentOnTheApp);
            parseUser.increment(KEY_ELLAPSED_TIME_ANDROID, user.minutesSpentOnTheApp);
            // The given user's own extension: at sign-up there is no current user yet.
            ParseUserExtension userExtension = new ParseUserExtension();

            // Add comics
            for (Comic comic : user.listComics) {
                userExtension.addOrUpdateComicToParseComic(comic);
                // Each comic's read count adds to the total; three comics read 2, 0 and 5 times
                // add 7.
                parseUser.increment(KEY_TOTAL_COMICS_READ, comic.readCount);
            }

            // Add collections
            for (ComicsCollection collection : user.listCollections) {
                userExtension.addOrUpdateCollection(collection.name, collection);
            }

            // Stores the comics and collections added above on the user.
            parseUser.put(ParseUserExtension.KEY, userExtension.getAsJson());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stamps every synced comic and collection with the current time, records the last read
     * comic's name and writes the extension back. The pages total is only seeded when the field is
     * missing, so an existing server count is never replaced by the local one.
     */
    public static void prepareUserForSave() {
        ParseUser parseUser = ParseUser.getCurrentUser();

        if (DataContainer.getInstance().user == null || parseUser == null) {
            return;
        }

        ParseUserExtension userExtension = getUserExtension(parseUser);
        userExtension.prepareForSave();

        if (DataContainer.getInstance().user.lastReadComic != null) {
            parseUser.put(KEY_LAST_READ_COMIC, DataContainer.getInstance().user.lastReadComic.name);
        }

        parseUser.put(ParseUserExtension.KEY, userExtension.getAsJson());

        if ( !parseUser.has(KEY_TOTAL_PAGES_READ))
            parseUser.put(KEY_TOTAL_PAGES_READ, DataContainer.getInstance().user.numberOfReadPages);
    }

    public static void incrementPagesReadCount() {

        // The local count rises even when no one is logged in; the Parse total rises only when
        // there is a current user.
        DataContainer.getInstance().user.numberOfReadPages++;

        ParseUser parseUser = ParseUser.getCurrentUser();

        if (parseUser == null) {
            return;
        }

        parseUser.increment(KEY_TOTAL_PAGES_READ);
    }

    public static void addMinutesSpent(long nbMinutesSpent) {

        ParseUser parseUser = ParseUser.getCurrentUser();

        if (parseUser == null) {
            return;
        }

        parseUser.increment(KEY_ELLAPSED_TIME, nbMinutesSpent);
        parseUser.increment(KEY_ELLAPSED_TIME_ANDROID, nbMinutesSpent);
        // This also writes out the cached extension, so any pending comic or collection changes go
        // out together with the minutes.
        parseUser.put(ParseUserExtension.KEY, getUserExtension(parseUser).getAsJson());
    }

    public static void addTotalComicsRead() {
        ParseUser parseUser = ParseUser.getCurrentUser();

        if (parseUser == null) {
            return;
        }

        parseUser.increment(KEY_TOTAL_COMICS_READ);
    }

    public static void updateParseComic(Comic selectedComic) {
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) {
            // addOrUpdateComicToParseComic writes the JSON back itself, so no put is needed here.
            getUserExtension(parseUser).addOrUpdateComicToParseComic(selectedComic);
        }
    }

    public static void updateParseCollection(String name, ComicsCollection original) {
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) {
            getUserExtension(parseUser).addOrUpdateCollection(name, original);
            parseUser.put(ParseUserExtension.KEY, getUserExtension(parseUser).getAsJson());
        }
    }

    public static void increaseReadCountForComic(Comic selectedComic) {
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) {
            getUserExtension(parseUser).increaseReadCount(selectedComic);
            // Each read raises both this comic's count and the user's overall comics-read total by
            // one.
            ParseHelper.addTotalComicsRead();
        }
    }

    public static List<ParseComic> getListParseComics() {
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) {
            // Returns the cached extension's live list, not a copy.
            return getUserExtension(parseUser).listParseComics;
        }

        return null;
    }

    public static List<ParseComicsCollection> getListParseComicsCollection() {
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) {
            return getUserExtension(parseUser).getListParseCollections();
        }

        return null;
    }

    public static boolean isConnected() {
        ParseUser parseUser = ParseUser.getCurrentUser();

        if (parseUser != null) {
            return true;
        }

        return false;
    }

    public static void deleteParseCollection(String name) {
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) {
            // The extension writes the JSON back itself, and only when a matching collection is
            // found.
            getUserExtension(parseUser).deleteParseCollection(name);
        }
    }

    public static void refreshUserExtension() {
        // The next access parses the extension again from the JSON stored on the user.
        ParseHelper.parseUserExtension = null;
    }

    private static ParseUserExtension getUserExtension(ParseUser parseUser) {
        if (ParseHelper.parseUserExtension == null) {
            // Cached statically until refreshUserExtension() runs (sync, log out). The user
            // must already hold a value under KEY. If the JSON is malformed the result is null,
            // and parsing is retried on the next call.
            ParseHelper.parseUserExtension = ParseUserExtension.getFromJson(parseUser.get(ParseUserExtension.KEY).toString());
        }

        return ParseHelper.parseUserExtension;
    }

    public static void updateComicName(String comicName, Comic selectedComic) {
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) {
            // Renaming does not write the JSON back here; the change reaches the user the next
            // time the extension is written, e.g. by prepareUserForSave or addMinutesSpent.
            getUserExtension(parseUser).updateComicName(comicName, selectedComic);
        }
    }

}
