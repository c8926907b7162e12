/*
 * JSON container for the synced comic and collection lists, stored on the Parse user under KEY.
 * Gson converts the whole object in both directions; the Gson instance is static, so it is not
 * serialized itself. Lookups by name ignore case using the US locale, while renaming matches exact
 * names. increaseReadCount, deleteParseCollection and addOrUpdateComicToParseComic write the full
 * JSON back to the current user themselves; the other mutators leave that to the caller.
 */
package com.jalnotor.acr.android.api.parse;

import android.util.Log;

import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.models.ComicsCollection;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ParseUserExtension {

    public static final String KEY = "ParseUserExtension";

    private static transient Gson gson = new Gson();

    private List<ParseComicsCollection> listParseCollections = new ArrayList<>();

    public List<ParseComic> listParseComics = new ArrayList<>();

    public String lastReadComic;


    public String getAsJson() {
        String result = null;
        try {
            // A serialization error is printed and gives null, so the value later put under KEY
            // can be null.
            result = gson.toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static ParseUserExtension getFromJson(String json) {
        ParseUserExtension result = null;
        try {
            // Only JsonSyntaxException is caught; any other exception reaches the caller.
            result = gson.fromJson(json, ParseUserExtension.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Matches by name, ignoring case, and creates the entry if none is found. Writes the whole
     * extension back to the current Parse user, if there is one.
     */
    public ParseComic addOrUpdateComicToParseComic(Comic selectedComic) {
        ParseComic parseComic = getParseComicByName(selectedComic.name);

        if (parseComic == null) {
            parseComic = new ParseComic(selectedComic.name);
            this.listParseComics.add(parseComic);
        }

        // Only the favorite flag and page index are copied, so an existing entry keeps its read
        // count and timestamp.
        parseComic.isFavoriteOne = selectedComic.isAFavoriteOne;
        parseComic.currentPageIndex = selectedComic.currentPageIndex;

        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null)
            parseUser.put(KEY, getAsJson());

        return parseComic;
    }

    /**
     * The lookup uses the given name, but the entry takes collection.name, so passing an old name
     * with a collection that holds a new name renames the stored entry.
     */
    public ParseComicsCollection addOrUpdateCollection(String name, ComicsCollection collection) {
        Log.d("ACR", "Updating Parse collection " + name);

        ParseComicsCollection parseCollection = getParseCollectionByName(name);

        if (parseCollection == null) {
            parseCollection = new ParseComicsCollection();
            this.listParseCollections.add(parseCollection);
        }

        parseCollection.name = collection.name;
        parseCollection.tags = collection.tags;

        // An empty local list leaves the stored names as they are instead of clearing them; a
        // non-empty list replaces them with a copy.
        if (!collection.getListComicsName().isEmpty()) {
            parseCollection.listComicsName = new ArrayList<>(collection.getListComicsName());
        }

        return parseCollection;
    }

    private ParseComicsCollection getParseCollectionByName(String name) {

        // The US locale keeps lower-casing the same whatever the device language, e.g. no Turkish
        // dotless i.
        name = name.toLowerCase(Locale.US);

        for (ParseComicsCollection comicsCollection : this.listParseCollections) {
            if (comicsCollection.name.toLowerCase(Locale.US).equals(name)) {
                return comicsCollection;
            }
        }

        return null;
    }


    public void increaseReadCount(Comic selectedComic) {

        ParseComic parseComic = getParseComicByName(selectedComic.name);

        if (parseComic == null) {
            // A comic that is not synced yet is created first, so its count goes from 0 to 1.
            parseComic = addOrUpdateComicToParseComic(selectedComic);
        }

        parseComic.readTimesCount++;

        ParseUser parseUser = ParseUser.getCurrentUser();
        parseUser.put(KEY, getAsJson());
    }

    public ParseComic getParseComicByName(String name) {

        name = name.toLowerCase(Locale.US);

        for (ParseComic parseComic : this.listParseComics) {
            if (parseComic.name.toLowerCase(Locale.US).equals(name)) {
                return parseComic;
            }
        }

        return null;
    }

    /**
     * Only refreshes timestamps; the JSON is not written here.
     */
    public void prepareForSave() {

        for (ParseComic parseComic : this.listParseComics) {
            parseComic.prepareForSave();
        }

        for (ParseComicsCollection collection : this.listParseCollections) {
            collection.prepareForSave();
        }
    }

    /**
     * The matching entry is kept but its comic names are emptied and the JSON is written back; an
     * unknown name changes nothing and writes nothing.
     */
    public void deleteParseCollection(String name) {

        name = name.toLowerCase(Locale.US);

        for (int i = 0; i < this.listParseCollections.size(); i++) {
            ParseComicsCollection comicsCollection = this.listParseCollections.get(i);
            if (comicsCollection.name.toLowerCase(Locale.US).equals(name)) {
                this.listParseCollections.get(i).listComicsName.clear();

                ParseUser parseUser = ParseUser.getCurrentUser();
                parseUser.put(KEY, getAsJson());
                return;
            }
        }
    }

    public void updateComicName(String comicName, Comic selectedComic) {

        // Update parse comic
        for (ParseComic parseComic : this.listParseComics) {
            // Exact, case-sensitive match, unlike getParseComicByName; every entry with the old
            // name is renamed.
            if (parseComic.name.equals(comicName)) {
                parseComic.name = selectedComic.name;
                parseComic.lastUpdate = System.currentTimeMillis();
            }
        }

        // Update parse collections
        for (ParseComicsCollection parseComicsCollection : this.listParseCollections) {
            if (parseComicsCollection.listComicsName.contains(comicName)) {
                for (int i = 0; i < parseComicsCollection.listComicsName.size(); i++) {
                    if (parseComicsCollection.listComicsName.get(i).equals(comicName)) {
                        // Removing and then appending moves the renamed comic to the end: renaming
                        // A to X in [A, B, C] gives [B, C, X].
                        parseComicsCollection.listComicsName.remove(i);
                        parseComicsCollection.listComicsName.add(selectedComic.name);
                        parseComicsCollection.lastUpdate = System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public List<ParseComicsCollection> getListParseCollections() {
        // Returns the live list, so changes made by callers are part of what is serialized.
        return listParseCollections;
    }
}
