/*
 * Robolectric tests of MainActivity_'s library and drawer: scanning fixture files into
 * DataContainer, cover thumbnails, refresh, sorting, search and its suggestions, each comic's
 * menu, adding to collections, the drawer header, recreation and the Favorites screen. comic()
 * looks comics up by the name the grid shows, which the fixtures make from file names with the
 * underscore replaced by a space (Saga_01.cbz becomes Saga 01). Some tests replace
 * BackgroundExecutor's executor, with a queue to count background tasks or with an inline runner,
 * so that the timing of background work is under the test's control. NATIVE graphics mode gives
 * real pixels for the cover checks.
 */
package com.jalnotor.acr.android.library;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.ComicActivity_;
import com.jalnotor.acr.android.activities.ComicDetailsActivity_;
import com.jalnotor.acr.android.adapters.ComicAdapter;
import com.jalnotor.acr.android.api.ComicBookInfo.ComicBookInfo;
import com.jalnotor.acr.android.api.ComicBookInfo.MetadataHelper_;
import com.jalnotor.acr.android.comics.ComicsManager;
import com.jalnotor.acr.android.fragments.FavoritesFragment_;
import com.jalnotor.acr.android.fragments.MainFragment_;
import com.jalnotor.acr.android.fragments.SnapshotFragment_;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.models.ComicsCollection;
import com.jalnotor.acr.android.snapshots.Steps;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.testing.Fixtures;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.PrefsManager;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library screen (scan, covers, refresh, sort, search, each comic's menu), the drawer, Favorites. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {

    /**
     * Returns whatever DataContainer holds under that name at the time of the call, so the result
     * follows scans, renames and deletions.
     */
    private static Comic comic(String name) {
        return DataContainer.getInstance().getComicByName(name);
    }

    /**
     * Scans a mix of files, checks the generated covers pixel by pixel, checks that a recycled
     * grid cell reloads its cover, then refreshes after files change and with an SD card path set.
     */
    @Test
    public void scanCoversAndRefresh() throws Exception {
        Fixtures.cbz("Comics", "Saga_01.cbz", 3);
        File cbr = Fixtures.cbr("Comics", "Saga_02.cbr", 2);
        // The hidden-folder file and the pdf are both absent from the expected titles.
        Fixtures.cbz(".hidden", "Secret.cbz", 2);
        Fixtures.pdf("Comics", "Notes.pdf", 1);
        // The library is saved before the main screen exists. The scan's later save must still
        // hold Saga 02.
        DataContainer.getInstance().saveComicsLib();
        MainActivity_ activity = App.startMain();
        GridView grid = Ui.grid(activity);

        assertEquals("no hidden folder, and a pdf only once imported", asList("Saga 01", "Saga 02"), Ui.titles(grid));
        assertTrue("a save that failed before the start does not stop the scan's", PrefsManager.getString(DataContainer.COMICS_LIB_KEY).contains("Saga 02"));
        // Covers are written in the background, so the test waits until both paths point into the
        // .ACR/thumbs folder.
        App.waitFor("the covers", () -> comic("Saga 01").coverPath.contains("/.ACR/thumbs/") && comic("Saga 02").coverPath.contains("/.ACR/thumbs/"));
        // The reference colour is the pixel at (5,5) of the decoded first fixture page.
        int firstPage = BitmapFactory.decodeByteArray(Fixtures.page(1), 0, Fixtures.page(1).length).getPixel(5, 5);
        for (String name : asList("Saga 01", "Saga 02")) {
            byte[] jpeg = Files.readAllBytes(new File(comic(name).coverPath.replace("file://", "")).toPath());
            Bitmap cover = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // Height 234 × 9/16 ≈ 131.6, which rounds to the width of 132.
            assertEquals("a third of the screen, a quarter more, at 9:16", asList(132, 234), asList(cover.getWidth(), cover.getHeight()));
            // Shifts of 0, 8 and 16 pick out the blue, green and red bytes of the ARGB int; alpha
            // is skipped. Each channel at the cover's centre (66,117) may differ from the page by
            // less than 10, which leaves room for JPEG loss.
            for (int shift = 0; shift < 24; shift += 8) {
                assertTrue(name + "'s cover is its first page", Math.abs((cover.getPixel(66, 117) >> shift & 0xff) - (firstPage >> shift & 0xff)) < 10);
            }
            assertFalse("the thumbnail file is closed", Fixtures.isOpen(comic(name).coverPath));
        }
        // An adapter over Saga 01 and an empty Comic lets one cell be recycled between a comic
        // with a cover and one without.
        ComicAdapter adapter = new ComicAdapter(activity, asList(comic("Saga 01"), new Comic()));
        View cell = adapter.getView(0, null, grid);
        ImageView cellCover = cell.findViewById(R.id.comicCover);
        // The test counts a drawable as the cover only when it is set and its class is not plain
        // BitmapDrawable.
        App.waitFor("the cell's cover", () -> cellCover.getDrawable() != null && cellCover.getDrawable().getClass() != BitmapDrawable.class);
        // The cell is first reused for the empty comic at position 1, then handed back for
        // position 0, where the cover must return.
        adapter.getView(0, adapter.getView(1, cell, grid), grid);
        assertTrue("a recycled cell shows its comic's cover again", cellCover.getDrawable().getClass() != BitmapDrawable.class);

        // After the refresh, Saga 02 (its file deleted) is gone, Saga 03 is added, and Saga 01's
        // cover path is unchanged.
        String saga1Cover = comic("Saga 01").coverPath;
        assertTrue(cbr.delete());
        Fixtures.cbz("Comics", "Saga_03.cbz", 1);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(asList("Saga 01", "Saga 03"), Ui.titles(grid));
        assertEquals("a known comic keeps its cover", saga1Cover, comic("Saga 01").coverPath);

        // The SD card path points at the Comics folder, which the normal scan already covers, and
        // a new file is added elsewhere. After a refresh and an explicit SD card search, Alone
        // appears and no Saga comic appears twice.
        DataContainer.getInstance().user.sdCardPath = new File(Fixtures.storage(), "Comics").getPath();
        Fixtures.cbz("Other", "Alone.cbz", 1);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        ComicsManager.searchForComics(activity, true);
        assertEquals("the SD card pass adds no comic twice", asList("Alone", "Saga 01", "Saga 03"), Ui.titles(grid));
    }

    /**
     * Counts MainFragment_'s background tasks while six comics are scanned.
     */
    @Test
    public void oneCoverWalkAtATime() throws Exception {
        for (int i = 1; i <= 6; i++) {
            Fixtures.cbz("Comics", "Saga_0" + i + ".cbz", 1);
        }
        List<Runnable> queue = new ArrayList<>();
        // The executor only queues tasks, so nothing runs until the loop below takes it.
        BackgroundExecutor.setExecutor(queue::add);
        Robolectric.buildActivity(MainActivity_.class).setup();
        int steps = 0;
        // Each turn idles the main looper, takes the oldest task, counts it if its enclosing class
        // is MainFragment_, and runs it. Tasks queued by a running task are counted when their own
        // turn comes, and the loop ends only once the queue is empty.
        for (App.idle(); !queue.isEmpty(); App.idle()) {
            Runnable task = queue.remove(0);
            steps += task.getClass().getEnclosingClass() == MainFragment_.class ? 1 : 0;
            task.run();
        }
        // One scan plus six covers gives 7.
        assertEquals("the scan, then one cover step per comic", 7, steps);
    }

    /**
     * Checks the default A-Z order, choosing Z-A from the six-option dialog, where that choice is
     * stored, and that a refresh keeps it.
     */
    @Test
    public void sortDialog() throws Exception {
        for (String name : asList("Beta", "Alpha", "Gamma")) {
            Fixtures.cbz("Comics", name + ".cbz", 1);
        }
        MainActivity_ activity = App.startMain();
        assertEquals(asList("Alpha", "Beta", "Gamma"), Ui.titles(Ui.grid(activity)));

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 is Z-A. It is saved as sort:za in the default preferences and also reorders the
        // stored listComics.
        assertEquals(6, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(2);

        assertEquals(asList("Gamma", "Beta", "Alpha"), Ui.titles(Ui.grid(activity)));
        assertEquals("sort:za", PreferenceManager.getDefaultSharedPreferences(activity).getString("PREF_DEFAULT_SORT", null));
        assertEquals("the saved library follows it", "Gamma", DataContainer.getInstance().user.listComics.get(0).name);

        // Beta is deleted and Delta added, and the refresh result stays in Z-A order.
        assertTrue(new File(Fixtures.storage(), "Comics/Beta.cbz").delete());
        Fixtures.cbz("Comics", "Delta.cbz", 1);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals("a refresh shows the new library, sorted", asList("Gamma", "Delta", "Alpha"), Ui.titles(Ui.grid(activity)));
    }

    /**
     * A launch intent carrying a search query must open with the grid already filtered.
     */
    @Test
    public void voiceSearchAtStart() throws Exception {
        Fixtures.cbz("Comics", "Saga_01.cbz", 1);
        Fixtures.cbz("Comics", "Dark_Knight.cbz", 1);
        // Background tasks run inline, so the scan is complete by the end of setup and the query
        // can filter it.
        BackgroundExecutor.setExecutor(Runnable::run);
        Intent voice = new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra(SearchManager.QUERY, "saga");
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class, voice).setup().get();
        App.idle();

        assertEquals(asList("Saga 01"), Ui.titles(Ui.grid(activity)));
    }

    @Test
    public void searchAndSuggestions() throws Exception {
        Fixtures.cbz("Comics", "Saga_01.cbz", 1);
        Fixtures.cbr("Comics", "Saga_02.cbr", 1);
        Fixtures.cbz("Heroes", "Dark_Knight.cbz", 1);
        MainActivity_ activity = App.startMain();
        ComicBookInfo info = new ComicBookInfo();
        info.series = "Batman";
        info.title = "Dark Knight";
        // Dark Knight gets series metadata, a collection named Space saga is added, and nine
        // unrelated history entries are stored, so each kind of match can be tested.
        MetadataHelper_.getInstance_(activity).saveComicMetadata("Dark Knight", "Dark Knight", info);
        DataContainer.getInstance().user.listCollections.add(new ComicsCollection("Space saga", ""));
        for (int i = 0; i < 9; i++) {
            DataContainer.getInstance().addSearchHistory("older search " + i);
        }
        GridView grid = Ui.grid(activity);
        SearchView search = activity.findViewById(R.id.action_search);
        search.setIconified(false);

        // The lowercase query matches the series Batman, which appears only in the metadata.
        search.setQuery("batman", false);
        assertEquals("series in the metadata, any case", asList("Dark Knight"), Ui.titles(grid));
        search.setQuery("heroes", false);
        assertEquals("folder", asList("Dark Knight"), Ui.titles(grid));
        // Saga 02 is the only cbr file, so cbr matches just that comic.
        search.setQuery("cbr", false);
        assertEquals("keyword", asList("Saga 02"), Ui.titles(grid));
        // The query is submitted this time, which records SAGA in the search history checked at
        // the end.
        search.setQuery("SAGA", true);
        assertEquals(asList("Saga 01", "Saga 02"), Ui.titles(grid));
        search.setQuery("s", false);
        assertEquals("one letter shows everything", 3, Ui.titles(grid).size());

        // No older search entry contains sag, so the only suggestions expected are the SAGA
        // history entry and the Space saga collection.
        search.setQuery("sag", false);
        List<String> suggestions = new ArrayList<>();
        // Column 1 of each cursor row holds the suggestion text. The list is sorted because the
        // test does not depend on the cursor's order.
        for (Cursor rows = search.getSuggestionsAdapter().getCursor(); rows.moveToNext(); ) {
            suggestions.add(rows.getString(1));
        }
        suggestions.sort(null);
        assertEquals("history and collection names", asList("SAGA", "Space saga"), suggestions);
        assertTrue("the history is kept", PrefsManager.getString("PREFS_SEARCH_HISTORY").contains("SAGA"));
    }

    /**
     * Checks a comic's library menu, read marking and its saved state, Rename starting the details
     * screen, the favourite star, and a tap opening the reader.
     */
    @Test
    public void comicMenuBadgeAndTap() throws Exception {
        Fixtures.cbr("Comics", "Saga_01.cbr", 1);
        MainActivity_ activity = App.startMain();
        GridView grid = Ui.grid(activity);

        Ui.openMenu(grid, "Saga 01");
        // In the library, an unread comic's menu has exactly these three items.
        assertEquals(asList("Add to a collection", "Rename", "Mark as read"), Ui.popupItems(activity));
        Ui.clickPopupItem(activity, R.string.mark_as_read);
        assertEquals(View.VISIBLE, Ui.cell(grid, "Saga 01").findViewById(R.id.readIcon).getVisibility());
        assertTrue("saved", PrefsManager.getString(DataContainer.COMICS_LIB_KEY).contains("\"readCount\":1"));
        Ui.openMenu(grid, "Saga 01");
        Ui.clickPopupItem(activity, R.string.mark_as_unread);
        assertEquals(0, comic("Saga 01").readCount);

        Ui.openMenu(grid, "Saga 01");
        Ui.clickPopupItem(activity, R.string.rename);
        // peekNextStartedActivity leaves the intent in place, and getNextStartedActivity then
        // takes it and reads the comic name extra.
        assertEquals(ComicDetailsActivity_.class.getName(), shadowOf(activity).peekNextStartedActivity().getComponent().getClassName());
        assertEquals("Saga 01", shadowOf(activity).getNextStartedActivity().getStringExtra("INTENT_COMIC_NAME"));

        Ui.cell(grid, "Saga 01").findViewById(R.id.comicIsFavorite).performClick();
        assertTrue(comic("Saga 01").isAFavoriteOne);

        // A tap on the cell starts the reader and stores the comic as selectedComic.
        Ui.cell(grid, "Saga 01").performClick();
        assertEquals(ComicActivity_.class.getName(), Ui.started(activity));
        assertEquals("Saga 01", DataContainer.getInstance().selectedComic.name);
    }

    /**
     * Creates a collection from a comic's menu, then adds a second comic to it and checks that the
     * collection's cover is rebuilt.
     */
    @Test
    public void addToNewThenExistingCollection() throws Exception {
        Fixtures.cbz("Comics", "Saga_01.cbz", 1);
        Fixtures.cbz("Comics", "Saga_02.cbz", 1);
        MainActivity_ activity = App.startMain();
        GridView grid = Ui.grid(activity);

        Ui.openMenu(grid, "Saga 01");
        Ui.clickPopupItem(activity, R.string.add_to_collection);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // With no collections, the choice dialog holds one item, which leads to the new-collection
        // form.
        assertEquals(1, choice.getListView().getCount());
        shadowOf(choice).clickOnItem(0);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Validating with an empty name keeps the form open and adds no collection.
        form.findViewById(R.id.validateCollectionButton).performClick();
        assertTrue("no name, no collection", form.isShowing() && DataContainer.getInstance().user.listCollections.isEmpty());
        ((TextView) form.findViewById(R.id.addCollectionName)).setText("Saga");
        form.findViewById(R.id.validateCollectionButton).performClick();
        assertFalse(form.isShowing());
        assertEquals("Collection Saga created", ShadowToast.getTextOfLatestToast());

        ComicsCollection saga = DataContainer.getInstance().user.listCollections.get(0);
        // The first cover is kept so the test can check that adding a comic changes it.
        String firstCover = saga.cover;
        Steps.backgroundOffMainThread();
        Ui.openMenu(grid, "Saga 02");
        Ui.clickPopupItem(activity, R.string.add_to_collection);
        // Item 0 still leads to a new collection, so the existing Saga is item 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Saga 02 added to Saga", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Saga 01", "Saga 02"), saga.getListComicsName());
        Steps.settle();
        // Once background work settles, the cover lies under thumbs with a Saga prefix and differs
        // from the single-comic one.
        assertTrue("a cover of both comics", saga.cover.contains("/.ACR/thumbs/Saga") && !saga.cover.equals(firstCover));
        assertFalse("its file is closed", Fixtures.isOpen(saga.cover));
    }

    /**
     * Checks the drawer's checked row, switching to Favorites, the last-read header and its entry,
     * and the snapshot screen.
     */
    @Test
    public void drawerHeaderAndSnapshots() throws Exception {
        Fixtures.cbz("Comics", "Saga_01.cbz", 1);
        ActivityController<MainActivity_> main = Ui.main();
        MainActivity_ activity = main.get();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // At start, row 1 (the library) is checked.
        assertEquals(1, drawer.getCheckedItemPosition());

        activity.selectDrawerItem(3);
        App.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof FavoritesFragment_);
        assertEquals("Favorites", activity.getSupportActionBar().getTitle());
        assertEquals("the row of the screen shown", 3, drawer.getCheckedItemPosition());

        // The header is read on resume, so the activity is paused and resumed after lastReadComic
        // is set. Drawer item 0 then opens the reader.
        DataContainer.getInstance().user.lastReadComic = comic("Saga 01");
        main.pause().resume();
        App.idle();
        assertEquals("Saga 01", ((TextView) activity.findViewById(R.id.lastReadComicName)).getText().toString());
        activity.selectDrawerItem(0);
        assertEquals(ComicActivity_.class.getName(), Ui.started(activity));

        // With wantsSnapshots set, resuming shows SnapshotFragment_ and checks row 5.
        DataContainer.getInstance().wantsSnapshots = true;
        main.pause().resume();
        App.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof SnapshotFragment_);
        assertEquals(5, drawer.getCheckedItemPosition());
    }

    @Test
    public void aTurnedScreenShowsTheLibraryAgain() throws Exception {
        Fixtures.cbz("Comics", "Saga_01.cbz", 1);
        ActivityController<MainActivity_> main = Ui.main();
        // recreate() rebuilds the activity as a rotation would, and the library must come back in
        // the new grid.
        main.recreate();
        App.idle();
        assertEquals(asList("Saga 01"), Ui.titles(Ui.grid(main.get())));
    }

    /**
     * Checks the Favorites screen: its list, a tap opening the reader, its comic menu, and the
     * empty state once both stars are cleared.
     */
    @Test
    public void favorites() throws Exception {
        for (String name : asList("Saga_01", "Saga_02", "Other")) {
            Fixtures.cbz("Comics", name + ".cbz", 1);
        }
        MainActivity_ activity = App.startMain();
        Ui.cell(Ui.grid(activity), "Saga 01").findViewById(R.id.comicIsFavorite).performClick();
        Ui.cell(Ui.grid(activity), "Saga 02").findViewById(R.id.comicIsFavorite).performClick();
        activity.selectDrawerItem(3);
        App.idle();
        GridView grid = Ui.grid(activity);
        assertEquals(asList("Saga 01", "Saga 02"), Ui.titles(grid));

        // An item click at position 1 (Saga 02) opens the reader.
        grid.performItemClick(Ui.cell(grid, "Saga 02"), 1, 1);
        assertEquals(ComicActivity_.class.getName(), Ui.started(activity));
        Ui.openMenu(grid, "Saga 01");
        // In Favorites, the menu has Edit in place of Rename.
        assertEquals(asList("Add to a collection", "Mark as read", "Edit"), Ui.popupItems(activity));

        // Clearing both stars leaves the grid empty, and the favorites empty label shows.
        Ui.cell(grid, "Saga 01").findViewById(R.id.comicIsFavorite).performClick();
        Ui.cell(grid, "Saga 02").findViewById(R.id.comicIsFavorite).performClick();
        assertFalse(comic("Saga 01").isAFavoriteOne);
        assertTrue(Ui.titles(grid).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.favoritesEmptyLabel).getVisibility());
    }
}
