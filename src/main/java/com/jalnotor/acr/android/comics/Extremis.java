/*
 * Builds suggestions of comics to read after a given one, drawn first from collections that hold
 * it and then from the user's whole library. getSuggestedComics finds the first two collections
 * containing the comic and uses getComicFromCollection to take the entries that follow it. It then
 * sorts the shared library list held in DataContainer into natural order, so getComicFromList can
 * pick neighbours by position. Each suggestion is tagged with its source, and most additions are
 * checked against a running list of comics already added. Before returning, the shared library
 * list is sorted again with AstonishingComparator, so the call changes its order.
 */
package com.jalnotor.acr.android.comics;

import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.models.ComicSuggestion;
import com.jalnotor.acr.android.models.ComicsCollection;
import com.jalnotor.acr.android.tools.DataContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extremis
 * Comic suggestions engine
 */
public final class Extremis {

    private Extremis() {}

    /**
     * Returns an empty list when no user or user library is loaded. numberOfSuggestions limits
     * only the library step, because the collection step can add up to three entries without
     * checking it. For example, a request for 1, with the read comic in one collection that has
     * two later entries, returns 2 suggestions.
     */
    public static List<ComicSuggestion> getSuggestedComics(final Comic readComic, int numberOfSuggestions) {

        List<ComicSuggestion> listSuggestions = new ArrayList<ComicSuggestion>();
        List<Comic> listAlreadyAddedComics = new ArrayList<Comic>();
        Comic suggestedComic = null;
        // Decremented on each addition and may drop below zero during the collection step; each
        // library pick runs only while it is above zero.
        int remainingToAdd = numberOfSuggestions;

        if (DataContainer.getInstance().user == null || DataContainer.getInstance().user.listComics == null) return listSuggestions;

        // Step 1 : add the next comics from the first two collections containing the read comic
        ComicsCollection firstCollection = null;
        ComicsCollection secondCollection = null;
        // Scans collections in stored order and keeps the first two that contain the read comic;
        // the break stops the scan once the second is found.
        for (ComicsCollection collection : DataContainer.getInstance().user.listCollections) {
            if (collection.containsComic(readComic)) {
                if (firstCollection != null) {
                    secondCollection = collection;
                    break;
                } else {
                    firstCollection = collection;
                }
            }
        }
        if (DataContainer.getInstance().user == null || DataContainer.getInstance().user.listComics == null) return listSuggestions;

        try {
            // Natural order is what gives positions in getComicFromList their meaning as
            // neighbours; if a comparison throws, the error is printed and the list is used as it
            // then stands.
            java.util.Collections.sort(DataContainer.getInstance().user.listComics);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (firstCollection != null) {
            // First
            suggestedComic = getComicFromCollection(firstCollection, readComic, 1, suggestedComic);
            if (suggestedComic != null) {
                listSuggestions.add(new ComicSuggestion(suggestedComic, ComicSuggestion.ESuggestionSource.collection));
                listAlreadyAddedComics.add(suggestedComic);
                remainingToAdd--;
                // Second
                if (secondCollection == null) {
                    suggestedComic = getComicFromCollection(firstCollection, readComic, 2, suggestedComic);
                    if (suggestedComic != null) {
                        listSuggestions.add(new ComicSuggestion(suggestedComic, ComicSuggestion.ESuggestionSource.collection));
                        listAlreadyAddedComics.add(suggestedComic);
                        remainingToAdd--;
                    }
                }
            }
        }
        if (secondCollection != null) {
            // Next
            suggestedComic = getComicFromCollection(secondCollection, readComic, 1, suggestedComic);
            // Checked against earlier picks, since both collections can list the same comic.
            if (suggestedComic != null && !listAlreadyAddedComics.contains(suggestedComic)) {
                listSuggestions.add(new ComicSuggestion(suggestedComic, ComicSuggestion.ESuggestionSource.collection));
                listAlreadyAddedComics.add(suggestedComic);
                remainingToAdd--;
            }
        }

        // Library step: the comics at positions +1, +2, -1, -2 and +3 from the read comic are
        // tried in that order, each only while suggestions are still needed and only if it was not
        // already added.
        if (remainingToAdd > 0) {

            // Step 2 : add next and previous comics from the full list
            // First
            suggestedComic = getComicFromList(DataContainer.getInstance().user.listComics, readComic, 1);
            if (suggestedComic != null && !listAlreadyAddedComics.contains(suggestedComic)) {
                listSuggestions.add(new ComicSuggestion(suggestedComic, ComicSuggestion.ESuggestionSource.library));
                listAlreadyAddedComics.add(suggestedComic);
                remainingToAdd--;
            }
            if (remainingToAdd > 0) {
                // Second
                suggestedComic = getComicFromList(DataContainer.getInstance().user.listComics, readComic, 2);
                if (suggestedComic != null && !listAlreadyAddedComics.contains(suggestedComic)) {
                    listSuggestions.add(new ComicSuggestion(suggestedComic, ComicSuggestion.ESuggestionSource.library));
                    listAlreadyAddedComics.add(suggestedComic);
                    listAlreadyAddedComics.add(suggestedComic);
                    remainingToAdd--;
                }
                if (remainingToAdd > 0) {
                    // Previous
                    suggestedComic = getComicFromList(DataContainer.getInstance().user.listComics, readComic, -1);
                    // The second previous comic is tried only when a previous comic exists, even
                    // if that one was skipped as a duplicate.
                    if (suggestedComic != null) {
                        if (!listAlreadyAddedComics.contains(suggestedComic)) {
                            listSuggestions.add(new ComicSuggestion(suggestedComic, ComicSuggestion.ESuggestionSource.library));
                            listAlreadyAddedComics.add(suggestedComic);
                            remainingToAdd--;
                        }
                        if (remainingToAdd > 0) {
                            // Second Previous
                            suggestedComic = getComicFromList(DataContainer.getInstance().user.listComics, readComic, -2);
                            if (suggestedComic != null && !listAlreadyAddedComics.contains(suggestedComic)) {
                                listSuggestions.add(new ComicSuggestion(suggestedComic, ComicSuggestion.ESuggestionSource.library));
                                listAlreadyAddedComics.add(suggestedComic);
                                remainingToAdd--;
                            }
                        }
                    }
                }
                // Tried whether or not the previous-comic branch ran; nothing is checked after it,
                // so it is not recorded as added.
                if (remainingToAdd > 0) {
                    // Third
                    suggestedComic = getComicFromList(DataContainer.getInstance().user.listComics, readComic, 3);
                    if (suggestedComic != null && !listAlreadyAddedComics.contains(suggestedComic)) {
                        listSuggestions.add(new ComicSuggestion(suggestedComic, ComicSuggestion.ESuggestionSource.library));
                        remainingToAdd--;
                    }
                }
            }
        }

        // Leaves the shared library list in AstonishingComparator order rather than the natural
        // order used for the lookups above.
        Collections.sort(DataContainer.getInstance().user.listComics, Comic.AstonishingComparator);
        return listSuggestions;
    }

    /**
     * Takes the name at the read comic's index plus indexBonus in the collection's name list and
     * resolves it to a library comic by name. Returns null past the end, when no comic has that
     * name, or when the name resolves to the read comic itself. For example, with names A, B, C,
     * the read comic at index 0 and a bonus of 2, the result is the comic named C.
     */
    private static Comic getComicFromCollection(final ComicsCollection collection, final Comic readComic, int indexBonus, Comic suggestedComic) {
        int comicIndex = collection.getComicIndex(readComic);
        if (comicIndex + indexBonus < collection.getListComicsName().size()) {
            final String suggestionName = collection.getListComicsName().get(comicIndex + indexBonus);
            suggestedComic = ComicsManager.getComicFromLibraryFromName(suggestionName);
            if (suggestedComic != null && suggestedComic != readComic) {
                return suggestedComic;
            }
        }
        return null;
    }

    /**
     * Returns the comic indexBonus places from the read comic, or null outside the list; with the
     * read comic at index 1, a bonus of -2 gives -1 and so null. If the read comic is absent,
     * indexOf gives -1, so a bonus of 1 returns the first comic.
     */
    private static Comic getComicFromList(final List<Comic> library, final Comic readComic, int indexBonus) {
        final int comicIndex = library.indexOf(readComic);
        if (comicIndex + indexBonus < library.size() && comicIndex + indexBonus >= 0) {
            return library.get(comicIndex + indexBonus);
        }
        return null;
    }

}
