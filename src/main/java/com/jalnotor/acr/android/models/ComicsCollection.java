/*
 * Represents a named, tagged group of comics stored as a sorted list of comic names rather than
 * Comic objects, so membership checks and indexes go by name. Adding or removing a comic refreshes
 * lastUpdate and pushes the collection to the server through ParseHelper, unless adding returns
 * early. The cover comes from the first comic added, unless setCoverPath has set a manual one.
 */
package com.jalnotor.acr.android.models;

import com.jalnotor.acr.android.api.parse.ParseHelper;
import com.jalnotor.acr.android.tools.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class ComicsCollection
{
    public String name;
    public String tags;
    public String cover;


    // Contains comics' names
    private List<String> listComicsName = new ArrayList<>();

    // Flags
    public boolean canSuggestComics = true;
    public boolean hasManualCover = false;
    public long lastUpdate = System.currentTimeMillis();

    public ComicsCollection()
    {
    }

    public ComicsCollection(String name, String tags)
    {
        this.name = name;
        this.tags = tags;
    }

    public List<String> getListComicsName()
    {
        return listComicsName;
    }

    /**
     * Add a comic to the collection
     * @param comic comic to add
     */
    public boolean addComicToCollection(Comic comic)
    {
        return addComicToCollection(comic, true);
    }

    /**
     * Add a comic to the collection
     * @param comic comic to add
     * @param hasToUpdateParse if the server must be synced
     */
    public boolean addComicToCollection(Comic comic, boolean hasToUpdateParse)
    {
        // A name that is already listed is ignored and false is returned. Names are re-sorted
        // after each insert, so getComicIndex gives the alphabetical position.
        if (!listComicsName.contains(comic.name))
        {
            listComicsName.add(comic.name);
            Collections.sort(listComicsName);

            // First comic added
            if (Strings.isNullOrEmpty(cover) && !Strings.isNullOrEmpty(comic.coverPath))
                cover = comic.coverPath;
            else if (listComicsName.size() >= 2 && !hasManualCover)
                return true;

            // Reached for the first comic with a cover, for a single name, or when a manual cover
            // is set. From the second name on without a manual cover, the method returns true
            // before this timestamp and sync.
            lastUpdate = System.currentTimeMillis();

            if (hasToUpdateParse)
                ParseHelper.updateParseCollection(name, this);
        }

        return false;
    }

    public void removeComic(Comic selectedComic)
    {
        listComicsName.remove(selectedComic.name);
        lastUpdate = System.currentTimeMillis();
        ParseHelper.updateParseCollection(name, this);
    }

    public boolean containsComic(Comic readComic)
    {
        return listComicsName.contains(readComic.name);
    }

    public int getComicIndex(Comic readComic)
    {
        return listComicsName.indexOf(readComic.name);
    }

    public void setCoverPath(String localCoverPath)
    {
        // Adds the file scheme only if it is missing. Marking the cover as manual means later
        // additions update and sync instead of returning true early.
        this.cover = localCoverPath.contains(Comic.FILE_BASEPATH) ? localCoverPath : Comic.FILE_BASEPATH + localCoverPath;
        this.hasManualCover = true;
        this.lastUpdate = System.currentTimeMillis();
    }
}
