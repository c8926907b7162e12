/*
 * Checks the library of the e-book build: which files it lists, the cover and metadata it reads
 * from an epub, author search, opening the reader, and that one unreadable epub does not stop the
 * other covers from loading. Fixtures write the books into their folders before the main activity
 * starts, so the first scan already finds them.
 */
package com.jalnotor.acr.android.ebook.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.SearchView;
import android.widget.GridView;

import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.BookReaderActivity_;
import com.jalnotor.acr.android.api.ComicBookInfo.ComicBookInfo;
import com.jalnotor.acr.android.api.ComicBookInfo.MetadataHelper_;
import com.jalnotor.acr.android.library.Ui;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.snapshots.Steps;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.testing.Fixtures;
import com.jalnotor.acr.android.tools.DataContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The e-book program's library: epub files only, cover and details read by EbookManager, its reader. */
@RunWith(RobolectricTestRunner.class)
public class EbookLibraryTest {

    @Test
    public void epubScanCoverAuthorsAndReader() throws Exception {
        Fixtures.epub("Books", "Moby_Dick.epub", "Moby Dick", "Herman Melville", 2);
        // A cbz beside the epub, which the list below must leave out.
        Fixtures.cbz("Comics", "Saga_01.cbz", 1);
        MainActivity_ activity = App.startMain();
        GridView grid = Ui.grid(activity);

        assertEquals(asList("Moby Dick"), Ui.titles(grid));
        Comic book = DataContainer.getInstance().getComicByName("Moby Dick");
        Bitmap cover = BitmapFactory.decodeFile(book.coverPath);
        // Compares the cover's centre pixel with a pixel of the fixture's first image. Each colour
        // byte (blue at shift 0, green at 8, red at 16, alpha skipped) may differ by up to 9: red
        // 200 against 195 passes, while 200 against 189 fails.
        int colour = cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2);
        int expected = BitmapFactory.decodeByteArray(Fixtures.page(0), 0, Fixtures.page(0).length).getPixel(5, 5);
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue("the epub's cover image", Math.abs((colour >> shift & 0xff) - (expected >> shift & 0xff)) < 10);
        }
        ComicBookInfo info = MetadataHelper_.getInstance_(activity).getMetadataForComic(book);
        assertEquals("Moby Dick", info.title);
        assertEquals("Herman Melville", info.getCredits().get(0).person);

        SearchView search = activity.findViewById(R.id.action_search);
        search.setIconified(false);
        search.setQuery("melville", false);
        assertEquals("authors are searched, any case", asList("Moby Dick"), Ui.titles(grid));
        // Clearing the query brings back the full grid before row 0 is clicked.
        search.setQuery("", false);

        // A row built with no view to reuse, then clicked like a tap.
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals(BookReaderActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDamagedEpubLeavesTheOtherCoversToLoad() throws Exception {
        File broken = Fixtures.epub("Books", "Broken.epub", "Broken", "Nobody", 2);
        // Keeps only the first 10 bytes, so the file is still found as an epub but cannot be read.
        Files.write(broken.toPath(), Arrays.copyOf(Files.readAllBytes(broken.toPath()), 10));
        Fixtures.epub("Books", "Moby_Dick.epub", "Moby Dick", "Herman Melville", 2);
        Fixtures.epub("Books", "Walden.epub", "Walden", "Henry David Thoreau", 2);
        // Off the test's thread, so that a cover walk that never ends fails the wait instead of hanging.
        Steps.backgroundOffMainThread();
        // Built directly after the background change above, then settled so the cover loading has
        // run to its end before the checks.
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        Steps.settle();

        // The damaged book is still listed in name order with the others, but it gets no cover.
        assertEquals(asList("Broken", "Moby Dick", "Walden"), Ui.titles(Ui.grid(activity)));
        assertNull(DataContainer.getInstance().getComicByName("Broken").coverPath);
        for (String name : asList("Moby Dick", "Walden")) {
            assertTrue(name, new File(DataContainer.getInstance().getComicByName(name).coverPath).isFile());
        }
    }
}
