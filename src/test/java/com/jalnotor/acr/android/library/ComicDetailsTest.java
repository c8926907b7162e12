/*
 * Robolectric tests of ComicDetailsActivity_, opened either through the Rename item of a comic's
 * menu in the library or through editComic. Metadata saved with MetadataHelper_ is checked on
 * screen, then edited and read back both from the helper and from metadata.json in storage. One
 * test calls Application.onCreate again to check that a rename lasts, along with the comic's
 * metadata and collection membership. NATIVE graphics mode makes drawing produce real pixels,
 * which the favourite button's colour check reads.
 */
package com.jalnotor.acr.android.library;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.ComicActivity_;
import com.jalnotor.acr.android.activities.ComicDetailsActivity_;
import com.jalnotor.acr.android.api.ComicBookInfo.ComicBookInfo;
import com.jalnotor.acr.android.api.ComicBookInfo.MetadataHelper_;
import com.jalnotor.acr.android.comics.ComicsManager;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.models.ComicsCollection;
import com.jalnotor.acr.android.readers.Readers;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.testing.Fixtures;
import com.jalnotor.acr.android.tools.DataContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A comic's details screen, opened from its menu in the library. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicDetailsTest {

    /**
     * Starts the main screen, opens the named comic's menu and picks Rename, which starts the
     * details screen. That started activity is returned.
     */
    private static ComicDetailsActivity_ openDetails(String name) {
        MainActivity_ activity = App.startMain();
        Ui.openMenu(Ui.grid(activity), name);
        Ui.clickPopupItem(activity, R.string.rename);
        return App.startNext(activity, ComicDetailsActivity_.class);
    }

    /**
     * Reads a TextView's text under any root view. The id must belong to a TextView, or the cast
     * fails.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches from the window's decor view, the root of the whole window, rather than only from
     * the activity's content.
     */
    private static String text(ComicDetailsActivity_ details, int id) {
        return text(details.getWindow().getDecorView(), id);
    }

    /**
     * Saves metadata with two credits first, checks that the screen shows it, then edits authors,
     * series, tags and name and checks what gets saved.
     */
    @Test
    public void detailsShowAndSaveMetadata() throws Exception {
        Fixtures.cbz("Comics", "Saga_01.cbz", 1);
        ComicBookInfo info = new ComicBookInfo();
        info.title = "Saga 01";
        info.series = "Saga";
        info.publisher = "Image";
        info.tags = new String[]{"space", "war"};
        info.getCredits().add(new ComicBookInfo.ComicCredit("Brian K. Vaughan", ComicBookInfo.AUTHOR_ROLES.Writer));
        info.getCredits().add(new ComicBookInfo.ComicCredit("Fiona Staples", ComicBookInfo.AUTHOR_ROLES.Artist));
        MetadataHelper_.getInstance_(RuntimeEnvironment.getApplication()).saveComicMetadata("Saga 01", "Saga 01", info);
        ComicDetailsActivity_ details = openDetails("Saga 01");

        assertEquals("Saga 01", text(details, R.id.comicName));
        assertEquals("Saga", text(details, R.id.comicSeries));
        assertEquals("Image", text(details, R.id.comicPublisher));
        // The tags come back as one string with a comma after every tag, the last one included.
        assertEquals("space,war,", text(details, R.id.comicTags));
        ViewGroup authors = details.findViewById(R.id.authorsContainer);
        // Each credit gets its own row, in the order saved, so row 1 is the artist.
        assertEquals(2, authors.getChildCount());
        assertEquals("Fiona Staples", text(authors.getChildAt(1), R.id.authorName));
        assertEquals("Artist", ((Spinner) authors.getChildAt(1).findViewById(R.id.authorRoleSpinner)).getSelectedItem().toString());

        // The second row is removed before a new one is added, so the new row takes index 1 and
        // the count stays at 2.
        authors.getChildAt(1).findViewById(R.id.removeButton).performClick();
        details.findViewById(R.id.addAuthor).performClick();
        View added = authors.getChildAt(1);
        ((TextView) added.findViewById(R.id.authorName)).setText("Ann");
        ((Spinner) added.findViewById(R.id.authorRoleSpinner)).setSelection(ComicBookInfo.AUTHOR_ROLES.Colorer.ordinal());
        ((TextView) details.findViewById(R.id.comicSeries)).setText("Saga deluxe");
        ((TextView) details.findViewById(R.id.comicTags)).setText("space,family");
        ((TextView) details.findViewById(R.id.comicName)).setText("Saga volume 1");
        // Validating saves the edits and finishes the screen. The comic is then only found under
        // its new name.
        shadowOf(details).clickMenuItem(R.id.action_validate);

        assertTrue(details.isFinishing());
        Comic comic = DataContainer.getInstance().getComicByName("Saga volume 1");
        ComicBookInfo saved = MetadataHelper_.getInstance_(details).getMetadataForComic(comic);
        assertEquals("Saga deluxe", saved.series);
        // The text typed without a trailing comma is saved as exactly two tags.
        assertEquals(asList("space", "family"), asList(saved.tags));
        assertEquals(2, saved.getCredits().size());
        assertEquals("Ann", saved.getCredits().get(1).person);
        assertEquals(ComicBookInfo.AUTHOR_ROLES.Colorer, saved.getCredits().get(1).role);
        // The edit must also reach metadata.json in the fixture storage, not only the helper's
        // in-memory state.
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(Fixtures.storage(), "metadata.json").toPath())).contains("Saga deluxe"));
    }

    /**
     * Renames a two-page comic that belongs to a Space collection. The reader must open it under
     * the new name at once, and the rename must still hold after the app starts again.
     */
    @Test
    public void renameOpensAtOnceAndLastsAcrossANewProcess() throws Exception {
        Fixtures.cbz("Comics", "Saga_01.cbz", 2);
        MainActivity_ main = App.startMain();
        ComicsCollection space = new ComicsCollection("Space", "");
        space.addComicToCollection(DataContainer.getInstance().getComicByName("Saga 01"), false);
        DataContainer.getInstance().user.listCollections.add(space);
        Ui.openMenu(Ui.grid(main), "Saga 01");
        Ui.clickPopupItem(main, R.string.rename);
        ComicDetailsActivity_ details = App.startNext(main, ComicDetailsActivity_.class);
        ((TextView) details.findViewById(R.id.comicSeries)).setText("Saga deluxe");
        ((TextView) details.findViewById(R.id.comicName)).setText("Saga volume 1");
        shadowOf(details).clickMenuItem(R.id.action_validate);
        // The idle call lets the rename finish before the reader is opened by its new name.
        App.idle();

        ComicActivity_ reader = Readers.open(main, "Saga volume 1", ComicActivity_.class);
        // Two pages plus one end slot gives a pager count of 3.
        assertEquals("two pages and the end slot", 3, reader.comicPager.getAdapter().getCount());

        // Application.onCreate is run again and the main screen restarted, so the grid, the
        // metadata series and the Space collection's list are all read from what was saved.
        RuntimeEnvironment.getApplication().onCreate();
        main = App.startMain();
        assertEquals(asList("Saga volume 1"), Ui.titles(Ui.grid(main)));
        Comic renamed = DataContainer.getInstance().getComicByName("Saga volume 1");
        assertEquals("Saga deluxe", MetadataHelper_.getInstance_(main).getMetadataForComic(renamed).series);
        assertEquals(asList("Saga volume 1"), ComicsManager.getCollectionFromName("Space").getListComicsName());
    }

    /**
     * Starts from a zero-byte metadata.json and a cover path that points at no file. The screen
     * must still show its cards and save a series.
     */
    @Test
    public void anEmptyMetadataFileAndAMissingCoverStillShowAndSaveTheDetails() throws Exception {
        Fixtures.cbz("Comics", "Saga_01.cbz", 1);
        new File(Fixtures.storage(), "metadata.json").createNewFile();
        MainActivity_ main = App.startMain();
        DataContainer.getInstance().getComicByName("Saga 01").coverPath = "file:///gone/cover.jpg";
        // editComic opens the details screen directly, with no menu click.
        main.editComic(DataContainer.getInstance().getComicByName("Saga 01"));
        ComicDetailsActivity_ details = App.startNext(main, ComicDetailsActivity_.class);
        // The cards are filled in asynchronously, so the test waits until aboutCard is visible
        // before checking the favourite button.
        App.waitFor("the cards", () -> details.findViewById(R.id.aboutCard).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, details.findViewById(R.id.addFavoriteButton).getVisibility());

        ((TextView) details.findViewById(R.id.comicSeries)).setText("Saga");
        shadowOf(details).clickMenuItem(R.id.action_validate);
        assertEquals("Saga", MetadataHelper_.getInstance_(main).getMetadataForComic(DataContainer.getInstance().getComicByName("Saga 01")).series);
    }

    /**
     * Checks the favourite button's colour and toggle, then deletion, then what happens when a
     * deleted comic's name is opened.
     */
    @Test
    public void favouriteAccentAndDelete() throws Exception {
        File file = Fixtures.cbz("Comics", "Saga_01.cbz", 1);
        ComicDetailsActivity_ details = openDetails("Saga 01");
        View fab = details.findViewById(R.id.addFavoriteButton);
        // The button only becomes visible once the cover's colours are ready, so the test waits
        // before drawing it.
        App.waitFor("the cover's colours", () -> fab.getVisibility() == View.VISIBLE);
        // The button is drawn into an ARGB bitmap. The pixel at half its width and a fifth of its
        // height must equal accentColor.
        Bitmap drawn = Bitmap.createBitmap(fab.getWidth(), fab.getHeight(), Bitmap.Config.ARGB_8888);
        fab.draw(new Canvas(drawn));
        assertEquals("the round button, above its icon", details.getResources().getColor(R.color.accentColor), drawn.getPixel(fab.getWidth() / 2, fab.getHeight() / 5));

        // A click marks the comic as a favourite and swaps the image to ic_action_important.
        fab.performClick();
        assertTrue(DataContainer.getInstance().getComicByName("Saga 01").isAFavoriteOne);
        assertEquals(R.drawable.ic_action_important, shadowOf(((android.widget.ImageView) details.findViewById(R.id.addFavoriteImage)).getDrawable()).getCreatedFromResId());

        // Delete shows a toast, removes the file, drops the comic from DataContainer and finishes
        // the screen.
        details.findViewById(R.id.deleteButton).performClick();
        assertEquals("Saga 01 has been deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        assertNull(DataContainer.getInstance().getComicByName("Saga 01"));
        assertTrue(details.isFinishing());

        // A new details screen for the deleted name finishes during setup and shows the
        // cannot-be-opened toast.
        Intent unknown = new Intent(details, ComicDetailsActivity_.class).putExtra("INTENT_COMIC_NAME", "Saga 01");
        assertTrue(Robolectric.buildActivity(ComicDetailsActivity_.class, unknown).setup().get().isFinishing());
        assertEquals("This file cannot be opened", ShadowToast.getTextOfLatestToast());
    }
}
