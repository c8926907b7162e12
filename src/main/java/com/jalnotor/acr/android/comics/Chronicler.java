/*
 * Filters or reorders a list of Comic objects from a free-text query. searchComics lowercases the
 * query and asks getMetaKeyword whether it holds a delimiter from getMetaDelimiter. If it does,
 * the matching branch either sorts with one of the static comparators or keeps comics by reading
 * progress, recent access, page count or archive type. Otherwise it falls back to substring
 * matching on name, original folder and the metadata that MetadataHelper_ returns. The input list
 * is only copied, never changed, and every result is a new list.
 */
package com.jalnotor.acr.android.comics;

import android.content.Context;

import com.jalnotor.acr.android.api.ComicBookInfo.ComicBookInfo;
import com.jalnotor.acr.android.api.ComicBookInfo.MetadataHelper_;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.DataContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * This class handles all operations concerning the search and indexing of the comics.
 */
public abstract class Chronicler {

    /**
     * After how many pages is a comic considered as "long" ?
     */
    public static final int LONG_COMIC_PAGES = 50;

    /**
     * Each constant's toString is the exact word searchComics expects after "sort:", so renaming a
     * constant changes the query text users must type.
     */
    public static enum SORT_OPTIONS {
        az,
        za,
        folder,
        read,
        unread
    }

    /**
     * NONE means a plain text search, and each other value maps to a query delimiter through
     * getMetaDelimiter.
     */
    public static enum META_SEARCH {NONE, SORT, READING, RECENTS, LONG_COMIC, CBR, CBZ}

    /**
     * Ascending order defined by Comic's own compareTo.
     */
    public static final Comparator<Comic> sortAzComparator = new Comparator<Comic>() {
        @Override
        public int compare(Comic lhs, Comic rhs) {
            return lhs.compareTo(rhs);
        }
    };
    /**
     * Negating the natural comparison gives descending order.
     */
    public static final Comparator<Comic> sortZaComparator = new Comparator<Comic>() {
        @Override
        public int compare(Comic lhs, Comic rhs) {
            return -lhs.compareTo(rhs);
        }
    };
    /**
     * Orders by original file folder, ignoring case.
     */
    public static final Comparator<Comic> sortByFolderComparator = new Comparator<Comic>() {
        @Override
        public int compare(Comic lhs, Comic rhs) {
            String fileFolder1 = lhs.getOriginalFileFolder();
            String fileFolder2 = rhs.getOriginalFileFolder();

            return fileFolder1.compareToIgnoreCase(fileFolder2);
        }
    };
    /**
     * Most-read first: with readCount 5 and 2, value is 3 and the result is -3, so the comic read
     * 5 times sorts ahead.
     */
    public static final Comparator<Comic> sortByReadComparator = new Comparator<Comic>() {
        @Override
        public int compare(Comic lhs, Comic rhs) {
            int value = lhs.readCount - rhs.readCount;
            return -value;
        }
    };
    /**
     * Least-read first, the reverse of sortByReadComparator.
     */
    public static final Comparator<Comic> sortByUnreadComparator = new Comparator<Comic>() {
        @Override
        public int compare(Comic lhs, Comic rhs) {
            return lhs.readCount - rhs.readCount;
        }
    };

    /**
     * Filter a comics list by using a query.
     *
     * @param query A string query
     * @return An ArrayList of Comic, containing only comics matching the query. Empty if no result.
     */
    public static List<Comic> searchComics(Context context, String query) {
        // Searches the current user's library, so DataContainer must already hold a non-null user.
        return searchComics(context, query, DataContainer.getInstance().user.listComics);
    }

    /**
     * Filter a comics list by using a query.
     *
     * @param query     A string query
     * @param listComics List of comics that have to be filtered
     * @return An ArrayList of Comic, containing only comics matching the query. Empty if no result.
     */
    public static List<Comic> searchComics(Context context, String query, List<Comic> listComics) {

        // We clone the list so that sorting won't alter it
        List<Comic> listTmpComics = new ArrayList<Comic>(listComics);

        // Meta filters fill this list, while the sort branch replaces it with a full copy.
        List<Comic> returnList = new ArrayList<Comic>();

        // Locale.US keeps lowercasing independent of the device locale, such as the Turkish dotted
        // and dotless i.
        String lowCaseQuery = query.toLowerCase(Locale.US);

        // The delimiter only has to appear somewhere in the query, so a text like "my reading
        // pile" runs the READING filter instead of a text match.
        META_SEARCH metaSearch = getMetaKeyword(lowCaseQuery);

        if (metaSearch != META_SEARCH.NONE) {
            // Any exception inside a meta branch is printed, and whatever returnList holds at that
            // point is returned.
            try {
                if (metaSearch == META_SEARCH.SORT) {

                    // We clone the list so that sorting won't alter it
                    returnList = new ArrayList<Comic>(listTmpComics);

                    // Removing "sort:" leaves the criterion, so "sort:za" yields "za". An unknown
                    // criterion such as "sort:size" matches no branch and returns the copy in its
                    // original order.
                    String sortCriteria = lowCaseQuery.replace(getMetaDelimiter(META_SEARCH.SORT), "");
                    if (sortCriteria.equals(SORT_OPTIONS.az.toString()))
                        Collections.sort(returnList, sortAzComparator);
                    else if (sortCriteria.equals(SORT_OPTIONS.za.toString()))
                        Collections.sort(returnList, sortZaComparator);
                    else if (sortCriteria.equals(SORT_OPTIONS.folder.toString()))
                        Collections.sort(returnList, sortByFolderComparator);
                    else if (sortCriteria.equals(SORT_OPTIONS.read.toString()))
                        Collections.sort(returnList, sortByReadComparator);
                    else if (sortCriteria.equals(SORT_OPTIONS.unread.toString()))
                        Collections.sort(returnList, sortByUnreadComparator);
                }
                // In Progress
                else if (metaSearch == META_SEARCH.READING) {
                    for (Comic comic : listTmpComics) {
                        if (comic.isReadingInProgress()) {
                            returnList.add(comic);
                        }
                    }
                }
                // Recent Items
                else if (metaSearch == META_SEARCH.RECENTS) {
                    // Last 14 days
                    long recentThreshold = (System.currentTimeMillis() - (14 * 86400 * 1000));
                    // 14 * 86400 * 1000 = 1,209,600,000 ms, which still fits in an int. Only
                    // comics accessed strictly after now minus 14 days are kept.
                    for (Comic comic : listTmpComics) {
                        if (comic.lastAccessDate > recentThreshold)
                            returnList.add(comic);
                    }
                }
                // Long Comics
                else if (metaSearch == META_SEARCH.LONG_COMIC) {
                    for (Comic comic : listTmpComics) {
                        // Keeps comics with more than 50 entries in listPages, so a comic with
                        // exactly 50 is not counted as long.
                        if (comic.listPages.size() > LONG_COMIC_PAGES)
                            returnList.add(comic);
                    }
                }
                // CBR Only
                else if (metaSearch == META_SEARCH.CBR) {
                    for (Comic comic : listTmpComics) {
                        // CBR and CBZ filters rely on Comic's isRar and isZip checks.
                        if (comic.isRar())
                            returnList.add(comic);
                    }
                }
                // CBZ Only
                else if (metaSearch == META_SEARCH.CBZ) {
                    for (Comic comic : listTmpComics) {
                        if (comic.isZip())
                            returnList.add(comic);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // A comic matches if the query appears in its name, its original folder or its
            // metadata. The null check on comic guards only the name test. The contains check
            // skips entries already added, so a comic listed twice in the input appears once.
            for (Comic comic : listTmpComics) {
                // Match on name, original folder or metadata
                if (((comic != null && comic.name != null && comic.name.toLowerCase(Locale.US).contains(lowCaseQuery)) ||
                        (comic.getOriginalFileFolder().toLowerCase(Locale.US).contains(lowCaseQuery)) ||
                        (searchThroughComicMetadata(context, comic, lowCaseQuery)))
                        && (!returnList.contains(comic))) {
                    returnList.add(comic);
                }
            }
        }
        return returnList;
    }

    /**
     * Returns true when the comic's series, title, publisher, credits or tags contain the query.
     * It returns false when context is null or the comic has no metadata.
     */
    private static boolean searchThroughComicMetadata(Context context, Comic comic, String query) {
        boolean returnValue = false;

        if (context != null) {

            // Search through metadata
            ComicBookInfo cbi = MetadataHelper_.getInstance_(context).getMetadataForComic(comic);
            if (cbi != null) {
                // Series and publisher are null-checked but title is not, so any metadata reaching
                // this point is expected to carry a title.
                if ((cbi.series != null && cbi.series.toLowerCase(Locale.US).contains(query)) ||
                        (cbi.title.toLowerCase(Locale.US).contains(query)) ||
                        (cbi.publisher != null && cbi.publisher.toLowerCase(Locale.US).contains(query)) ||
                        (cbi.isQueryInCredits(query)) ||
                        (cbi.isQueryInTags(query))) {
                    returnValue = true;
                }
            }
        }

        return returnValue;
    }

    public static META_SEARCH getMetaKeyword(String query) {
        // Delimiters are tested in a fixed order and the first hit wins. "sort:cbr" resolves to
        // SORT, not CBR, and a query holding both "recents" and "cbz" resolves to RECENTS.
        return query.contains(getMetaDelimiter(META_SEARCH.SORT)) ? META_SEARCH.SORT :
                query.contains(getMetaDelimiter(META_SEARCH.READING)) ? META_SEARCH.READING :
                        query.contains(getMetaDelimiter(META_SEARCH.RECENTS)) ? META_SEARCH.RECENTS :
                                query.contains(getMetaDelimiter(META_SEARCH.LONG_COMIC)) ? META_SEARCH.LONG_COMIC :
                                        query.contains(getMetaDelimiter(META_SEARCH.CBR)) ? META_SEARCH.CBR :
                                                query.contains(getMetaDelimiter(META_SEARCH.CBZ)) ? META_SEARCH.CBZ : META_SEARCH.NONE;
    }

    public static String getMetaDelimiter(META_SEARCH type) {
        // NONE maps to the empty string, and getMetaKeyword never tests it, because every query
        // contains the empty string.
        return type == META_SEARCH.SORT ? "sort:" :
                type == META_SEARCH.READING ? "reading" :
                        type == META_SEARCH.RECENTS ? "recents" :
                                type == META_SEARCH.LONG_COMIC ? "long comics" :
                                        type == META_SEARCH.CBR ? "cbr" :
                                                type == META_SEARCH.CBZ ? "cbz" : "";
    }
}
