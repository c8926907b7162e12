package com.jalnotor.acr.android.models;

import com.jalnotor.acr.android.tools.Strings;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the library order, the cover choice and the collection suggestions rest on: episode
 * numbers read from names, and the similarity level of two names.
 */
public class ComicOrderTest {

    private static Comic comic(String name) {
        Comic comic = new Comic();
        comic.name = name;
        return comic;
    }

    @Test
    public void episodesOfOneSeriesSortByNumber() {
        List<Comic> comics = new ArrayList<>(Arrays.asList(comic("Batman ep10"), comic("Batman ep2"), comic("Batman ep1")));
        Collections.sort(comics);

        assertEquals("Batman ep1", comics.get(0).name);
        assertEquals("Batman ep2", comics.get(1).name);
        assertEquals("Batman ep10", comics.get(2).name);
    }

    @Test
    public void episodeThatIsNoNumberCountsAsNone() {
        assertEquals(12, Comic.getIndexFromName("Saga #12 deluxe"));
        assertEquals(0, Comic.getIndexFromName("Saga #twelve"));
        assertEquals(0, Comic.getIndexFromName("Saga ep"));
        assertEquals(0, Comic.getIndexFromName("Saga # "));
        // Without a number the plain name order applies: "Batman ep1" < "Batman epX".
        assertTrue(comic("Batman epX").compareTo(comic("Batman ep1")) > 0);
    }

    @Test
    public void differentSeriesKeepNameOrder() {
        // "Abc ep9" and "Xyz ep1" share no start, so the episode numbers are not compared.
        assertTrue(comic("Abc ep9").compareTo(comic("Xyz ep1")) < 0);
    }

    @Test
    public void coverSkipsAFirstPageUnlikeTheNextOnes() {
        Comic comic = comic("Comic");
        comic.baseFilesFolderPath = "/cache/Comic";
        comic.listPages.addAll(Arrays.asList("credits.jpg", "page01.jpg", "page02.jpg"));
        assertEquals("file:///cache/Comic/page01.jpg", comic.determineCoverPath());

        comic.listPages.set(0, "page00.jpg");
        assertEquals("file:///cache/Comic/page00.jpg", comic.determineCoverPath());
    }

    @Test
    public void similarityIsTheSharedStartIgnoringCase() {
        assertEquals(7, Strings.getSimilarityLevel("Batman ep1", "batman #1"));
        assertEquals(0, Strings.getSimilarityLevel(null, "Batman"));
        // Collection suggestions keep a folder when the level is at least the name's length - 5.
        String name = "Batman ep 12";
        assertTrue(Strings.getSimilarityLevel("Batman", name) < name.length() - 5);
        assertTrue(Strings.getSimilarityLevel("Batman ep", name) >= name.length() - 5);
    }
}
