/*
 * Runs a CerberusServer on a free port over a data folder and points the app at it through the
 * default preferences. It then opens the market from drawer item 4 and checks its category pages.
 * Each page is reached by moving the ViewPager to it and fetching its fragment, whose grid holds
 * the books from the server's catalog.json. Every test starts a server through useService, and the
 * @After step stops the one held in the field.
 */
package com.jalnotor.acr.android.ebook.market;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.adapters.MarketBookAdapter;
import com.jalnotor.acr.android.api.ComicBookInfo.MarketBook;
import com.jalnotor.acr.android.api.cerberus.CerberusHelper;
import com.jalnotor.acr.android.fragments.MarketPageFragment;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.testing.Fixtures;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import server.cerberus.CerberusServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The e-book program's market (drawer item 4), served by the local Cerberus stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Replaced by each useService call, so only the last server started is stopped after the test.
     */
    private CerberusServer service;

    @After
    public void stopService() {
        service.stop();
    }

    @Test
    public void eachCategoryPageListsItsBooksWithCoversAndMarksThoseInTheLibrary() throws Exception {
        Fixtures.epub("Books", "Glass_Moons.epub", "Glass Moons", "Kofi Mensah", 1);
        MainActivity_ main = openMarket(CerberusServer.DATA_FOLDER);
        // catalog.json is an object keyed by category number as a string, each key holding that
        // page's books in order; each grid is compared with its entry, row by row.
        String catalog = new String(Files.readAllBytes(new File(CerberusServer.DATA_FOLDER, "catalog.json").toPath()), StandardCharsets.UTF_8);

        int categories = main.getResources().getStringArray(R.array.market_categories).length;
        assertEquals(categories, ((ViewPager) main.findViewById(R.id.marketPager)).getAdapter().getCount());
        for (int category = 0; category < categories; category++) {
            GridView grid = grid(main, category);
            JsonArray books = JsonParser.parseString(catalog).getAsJsonObject().getAsJsonArray(String.valueOf(category));
            assertEquals(books.size(), grid.getCount());
            for (int i = 0; i < books.size(); i++) {
                View row = grid.getChildAt(i);
                String title = books.get(i).getAsJsonObject().get("title").getAsString();
                assertEquals(title, ((TextView) row.findViewById(R.id.bookTitle)).getText().toString());
                // The read mark shows only on the book whose title matches the epub placed in the
                // library.
                assertEquals(title.equals("Glass Moons") ? View.VISIBLE : View.GONE, row.findViewById(R.id.readIcon).getVisibility());
                ImageView cover = row.findViewById(R.id.bookCover);
                // Covers load after the row is drawn, so the test polls until one is set.
                App.waitFor("cover of " + title, () -> cover.getDrawable() != null);
            }
        }

        // Reuses the first row as the recycled view for a book with no fields set; the cover left
        // from the earlier book must be cleared, not kept.
        View row = grid(main, 0).getChildAt(0);
        new MarketBookAdapter(main, Collections.singletonList(new MarketBook())).getView(0, row, null);
        assertNull("a row reused for a book without a cover", ((ImageView) row.findViewById(R.id.bookCover)).getDrawable());
    }

    @Test
    public void leavingTheMarketDropsItsPagesAndComingBackListsTheBooks() throws Exception {
        MainActivity_ main = openMarket(CerberusServer.DATA_FOLDER);
        // Drawer item 1 leaves the market, and once the looper is idle none of its page fragments
        // may still be held.
        main.selectDrawerItem(1);
        App.idle();
        for (Fragment held : main.getSupportFragmentManager().getFragments()) {
            assertFalse(held.toString(), held instanceof MarketPageFragment);
        }
        // Coming back builds the pages anew, and category 1 lists its two books again.
        main.selectDrawerItem(4);
        App.idle();
        assertEquals(2, grid(main, 1).getCount());
    }

    @Test
    public void aMarketPausedWithoutBeingStoppedResumesAndStillLists() throws Exception {
        useService(CerberusServer.DATA_FOLDER);
        // Background tasks now run inline on the calling thread, so each load has finished when
        // the call that started it returns.
        BackgroundExecutor.setExecutor(Runnable::run);
        ActivityController<MainActivity_> screen = Robolectric.buildActivity(MainActivity_.class).setup();
        screen.get().selectDrawerItem(4);
        App.idle();
        // As when the other app of a split screen takes the focus, then gives it back.
        screen.pause().resume();
        App.idle();
        // Category 2 still gets its two books after the resume.
        assertEquals(2, grid(screen.get(), 2).getCount());
    }

    @Test
    public void tappingABookDownloadsItIntoTheGauntletFolderUnlessInTheLibraryOrOffline() throws Exception {
        Fixtures.epub("Books", "Harbor_Lights.epub", "Harbor Lights", "Clara Wendt", 1);
        MainActivity_ main = openMarket(CerberusServer.DATA_FOLDER);
        GridView grid = grid(main, 0);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));

        // Position 0 is the book already in the library, so the tap gives only a toast and no
        // download request.
        grid.performItemClick(null, 0, 0);
        assertEquals(main.getString(R.string.market_already_in_library), ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads.getRequestCount());

        // Position 1 is queued with the download manager, and the book's title goes into both the
        // toast and the file name.
        grid.performItemClick(null, 1, 1);
        assertEquals("Downloading A Winter in Lisbon…", ShadowToast.getTextOfLatestToast());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // The request points at the server's books path and saves the file under ACR/Gauntlet in
        // external storage.
        assertEquals(service.getUrl() + "books/winter-in-lisbon.epub", request.getUri().toString());
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "ACR/Gauntlet/A Winter in Lisbon.epub")),
                request.getDestination());
        // Opens a real connection to the server to check that it serves the file as an epub.
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        assertEquals("application/epub+zip", connection.getContentType());

        // With no active network the device counts as offline, so the tap gives an error toast and
        // the request count stays at 1.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        grid.performItemClick(null, 1, 1);
        assertEquals(main.getString(R.string.market_error_download), ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void swipeToRefreshShowsTheCatalogAsTheServiceNowHasIt() throws Exception {
        // A fresh folder, so the catalog can be rewritten between loads.
        File data = temp.newFolder();
        catalog(data, "{\"id\":\"one\",\"title\":\"One\",\"author\":\"A\",\"summary\":\"S\"}");
        MainActivity_ main = openMarket(data);
        assertEquals(1, grid(main, 0).getCount());

        catalog(data, "{\"id\":\"one\",\"title\":\"One\",\"author\":\"A\",\"summary\":\"S\"},{\"id\":\"two\",\"title\":\"Two\",\"author\":\"B\",\"summary\":\"S\"}");
        // SwipeRefreshLayout keeps its refresh listener in the private field mListener, and
        // calling it through reflection does what a pull would, without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page(main, 0).getView().findViewById(R.id.swipeRefreshLayout))).onRefresh();
        App.idle();

        GridView grid = grid(main, 0);
        assertEquals(2, grid.getCount());
        // The new book appears after the first one, in catalog order.
        assertEquals("Two", ((MarketBook) grid.getItemAtPosition(1)).title);
    }

    @Test
    public void anUnreachableServiceLeavesTheEmptyTextWhichRetries() throws Exception {
        MainActivity_ main = openMarket(CerberusServer.DATA_FOLDER);
        // The service stops after the market has opened; category 2, checked afterwards, shows the
        // empty text and no books.
        service.stop();
        View emptyText = page(main, 2).getView().findViewById(R.id.emptyText);
        assertEquals(View.VISIBLE, emptyText.getVisibility());
        assertEquals(0, grid(main, 2).getCount());

        // A new server on a new port, with its URL saved again, is up before the empty text is
        // tapped to retry.
        useService(CerberusServer.DATA_FOLDER);
        emptyText.performClick();
        App.idle();
        assertEquals(2, grid(main, 2).getCount());
        assertEquals(View.GONE, emptyText.getVisibility());
    }

    /**
     * Port 0 lets the server pick a free port, so getUrl is read only after start. commit writes
     * the URL synchronously, before any activity can read it.
     */
    private void useService(File data) throws Exception {
        service = new CerberusServer(0, data);
        service.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(CerberusHelper.PREFS_CERBERUS_URL, service.getUrl()).commit();
    }

    /**
     * The service must be running and its URL saved before the activity starts and item 4 opens
     * the market.
     */
    private MainActivity_ openMarket(File data) throws Exception {
        useService(data);
        MainActivity_ main = App.startMain();
        main.selectDrawerItem(4);
        App.idle();
        return main;
    }

    /** The page of the category, after the user swiped the pager to it. */
    private static Fragment page(MainActivity_ main, int category) {
        // Jumping with no smooth scroll and then idling lets the pager build the page, so its
        // fragment already has a view when fetched.
        ViewPager pager = main.findViewById(R.id.marketPager);
        pager.setCurrentItem(category, false);
        App.idle();
        return (Fragment) pager.getAdapter().instantiateItem(pager, category);
    }

    private static GridView grid(MainActivity_ main, int category) {
        return page(main, category).getView().findViewById(R.id.booksGridView);
    }

    private static void catalog(File data, String books) throws Exception {
        // Puts all the books under key "0", so one book gives {"0":[{...}]} and only category 0
        // has any books.
        Files.write(new File(data, "catalog.json").toPath(), ("{\"0\":[" + books + "]}").getBytes(StandardCharsets.UTF_8));
    }
}
