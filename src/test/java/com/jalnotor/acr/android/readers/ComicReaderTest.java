/*
 * Robolectric tests of the comic reader that start the main activity on generated cbz or cbr
 * archives, open a comic through Readers.open and check the pager, page label, menus, cover,
 * favourite and orientation state, files sent by another app, and errors. The helpers key and
 * click drive input, then settle the pager so the page change has finished before the next check.
 * Two tests turn some page files into named pipes so extraction blocks partway through an archive;
 * drain then reads a pipe to let the extraction go on. The tests read and write the shared Comic
 * through Readers.comic and DataContainer, which is where the reader keeps the current page index.
 */
package com.jalnotor.acr.android.readers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.google.android.libraries.cast.companionlibrary.cast.DataCastManager;
import com.jalnotor.acr.android.activities.ComicActivity_;
import com.jalnotor.acr.android.adapters.ComicPagerAdapter;
import com.jalnotor.acr.android.api.cast.CastHelper;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.snapshots.Steps;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.testing.Fixtures;
import com.jalnotor.acr.android.tools.DataContainer;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.jalnotor.acr.android.readers.Readers.open;
import static com.jalnotor.acr.android.readers.Readers.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The comic reader as a user runs it on comics of the library (cbz, cbr) and on a file sent by
 * another app.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicReaderTest {

    /** Counts how often the reader empties the page list, i.e. starts an extraction. */
    static class PageList extends ArrayList<String> {
        /**
         * Counts calls to clear; the reader starting an extraction twice would show up as 2.
         */
        int extractions;

        @Override
        public void clear() {
            extractions++;
            super.clear();
        }
    }

    private static String label(ComicActivity_ reader) {
        TextView label = reader.findViewById(R.id.pageNumberLabel);
        // Returns "hidden" while the label is not visible, so a test can check that the number
        // fades out.
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "hidden";
    }

    private static void key(ComicActivity_ reader, int code) {
        // Sends a down and an up event, as a real key press would deliver them.
        reader.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        reader.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        settle(reader.comicPager);
    }

    private static void click(ComicActivity_ reader, int id) {
        reader.findViewById(id).performClick();
        settle(reader.comicPager);
    }

    /** The progress bar the reader lays over its window while pages are still coming. */
    private static ProgressBar progressBar(View view) {
        // Depth-first search in child order that returns the first ProgressBar found, or null when
        // the tree has none.
        if (view instanceof ProgressBar) {
            return (ProgressBar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ProgressBar bar = progressBar(((ViewGroup) view).getChildAt(i));
            if (bar != null) {
                return bar;
            }
        }
        return null;
    }

    /** Reads a pipe standing for a page in a thread (opening it waits for the writer), so the extraction goes on. */
    private static void drain(File gate) {
        // Opening a FIFO for reading blocks until the extracting thread opens it for writing, so
        // the read runs in its own daemon thread and the test carries on.
        Thread reading = new Thread(() -> {
            try (InputStream in = new FileInputStream(gate)) {
                while (in.read() != -1) {
                    // the page goes by
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        reading.setDaemon(true);
        reading.start();
    }

    @Test
    public void aLibraryComicOpensOnceEnoughPagesAreOut() throws Exception {
        Fixtures.cbz("Comics", "Saga 1.cbz", 31);
        MainActivity_ main = App.startMain();
        Comic comic = Readers.comic("Saga 1");
        // Opened before the library made its cover; pages 25 and 31 (the last, after the last
        // progress event) wait in pipes until the test reads them.
        comic.coverPath = null;
        // The reader's page list is swapped for a PageList so each clear, that is each extraction,
        // is counted.
        PageList pages = new PageList();
        comic.listPages = pages;
        // Page 25 and page 31 are made FIFOs in the comic's cache folder, so writing page 25
        // blocks extraction with 24 pages out until drain reads it.
        File gate = new File(main.getCacheDir(), "Saga_1/page25png");
        File lastGate = new File(main.getCacheDir(), "Saga_1/page31png");
        gate.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", gate.getPath(), lastGate.getPath()).start().waitFor());
        List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
        // Each background job gets its own daemon thread, kept in threads so the test can join
        // them once every page is out.
        BackgroundExecutor.setExecutor(job -> {
            Thread thread = new Thread(job);
            thread.setDaemon(true);
            threads.add(thread);
            thread.start();
        });

        ComicActivity_ reader = open(main, "Saga 1", ComicActivity_.class);
        // Also stops waiting if a second extraction starts, so that case fails the next assertion
        // instead of waiting for the adapter.
        App.waitFor("the reader", () -> reader.comicPager.getAdapter() != null || pages.extractions > 1);

        assertEquals("the pages are extracted once", 1, pages.extractions);
        // 24 extracted pages plus the end slot make 25 items.
        assertEquals("24 pages and the end slot", 25, reader.comicPager.getAdapter().getCount());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertFalse(dialog.isShowing());
        String message = shadowOf((ProgressDialog) dialog).getMessage().toString();
        // The last progress message counted 21 of 31 pages, and more text follows the two
        // newlines; the dialog is no longer showing, while the window's progress bar is still
        // visible.
        assertTrue(message, message.startsWith("21 of 31 pages ready\n\n") && message.length() > 25);
        assertEquals(View.VISIBLE, progressBar(reader.getWindow().getDecorView()).getVisibility());

        // Reading page 25 lets extraction reach page 30 and block again on page 31, giving 30
        // pages plus the end slot, that is 31.
        drain(gate);
        App.waitFor("30 pages in the pager", () -> reader.comicPager.getAdapter().getCount() == 31);
        drain(lastGate);
        for (Thread thread : new ArrayList<>(threads)) {
            thread.join(10000);
        }
        // Once every page is out and the jobs are done, the cover is set to a file under
        // /.ACR/thumbs/.
        App.waitFor("the reader", () -> comic.coverPath != null && comic.coverPath.contains("/.ACR/thumbs/"));

        // 31 pages plus the end slot make 32.
        assertEquals("the last page too", 32, reader.comicPager.getAdapter().getCount());
        assertTrue(comic.isLoaded);
        assertEquals(View.GONE, progressBar(reader.getWindow().getDecorView()).getVisibility());
        assertTrue(new File(comic.coverPath.replace("file://", "")).isFile());
        assertEquals(1, pages.extractions);
    }

    @Test
    public void aComicReadPastTheFirstPagesReopensWhereItWasOnceItsPagesAreExtractedAgain() throws Exception {
        Fixtures.cbz("Comics", "Saga 1.cbz", 30);
        MainActivity_ main = App.startMain();
        // Read to page 27 earlier; the extracted pages have since gone with the cache.
        Readers.comic("Saga 1").currentPageIndex = 26;
        File gate = new File(main.getCacheDir(), "Saga_1/page25png");
        gate.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", gate.getPath()).start().waitFor());
        Steps.backgroundOffMainThread();

        ComicActivity_ reader = open(main, "Saga 1", ComicActivity_.class);
        App.waitFor("24 pages out", () -> Readers.comic("Saga 1").listPages.size() == 24);
        drain(gate);
        Steps.settle();
        settle(reader.comicPager);

        // After extraction finishes, the pager and the stored index are both on 26, not moved to a
        // page that existed while extraction was blocked, and the end screen is hidden.
        assertEquals(26, reader.comicPager.getCurrentItem());
        assertEquals(26, Readers.comic("Saga 1").currentPageIndex);
        assertEquals(View.GONE, reader.findViewById(R.id.lastPageFragment).getVisibility());
    }

    @Test
    public void aCbrComicShowsItsPagesInThePager() throws Exception {
        Fixtures.cbr("Comics", "Hawkeye 2.cbr", 5);
        MainActivity_ main = App.startMain();

        ComicActivity_ reader = open(main, "Hawkeye 2", ComicActivity_.class);

        assertEquals("Hawkeye 2", reader.getSupportActionBar().getTitle());
        // Five pages plus the end slot; the cache folder name puts an underscore for the space, as
        // in Hawkeye_2.
        assertEquals(6, reader.comicPager.getAdapter().getCount());
        assertTrue(new File(reader.getCacheDir(), "Hawkeye_2/page05png").isFile());
        ImageView page = reader.comicPager.findViewWithTag("Page0");
        // Waits until the first page's bitmap is decoded and scaled to 1920 px high.
        App.waitFor("the reader", () -> page.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) page.getDrawable()).getBitmap().getHeight() == 1920);
        assertEquals("page01png fitted in 1920 px", 1920, ((BitmapDrawable) page.getDrawable()).getBitmap().getHeight());
        assertTrue(page instanceof com.jalnotor.acr.android.ui.ZoomableImageView);
        // Edges and on-screen buttons are off by default.
        assertEquals(View.GONE, reader.findViewById(R.id.leftEdge).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.rightButton).getVisibility());
    }

    @Test
    public void pagesTurnByEdgesButtonsKeysAndSwipesAndTheIndexIsKept() throws Exception {
        // The edge and button preferences are set before the reader starts, so the layout shows
        // both.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_edges", true).putBoolean("pref_buttons", true).commit();
        Fixtures.cbz("Comics", "Saga 1.cbz", 5);
        MainActivity_ main = App.startMain();
        ComicActivity_ reader = open(main, "Saga 1", ComicActivity_.class);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.leftEdge).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.rightButton).getVisibility());

        // The right edge moves from item 0 to 1, and the label shows 2 because it counts from one.
        click(reader, R.id.right_edge);
        assertEquals(1, reader.comicPager.getCurrentItem());
        assertEquals("2", label(reader));
        // The right button goes to 2 and DPAD_RIGHT to 3; PAGE_UP then goes back to 2 and the left
        // button to 1.
        click(reader, R.id.rightButton);
        key(reader, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(3, reader.comicPager.getCurrentItem());
        key(reader, KeyEvent.KEYCODE_PAGE_UP);
        click(reader, R.id.leftButton);
        assertEquals(1, reader.comicPager.getCurrentItem());
        reader.findViewById(R.id.left_edge).performLongClick();
        settle(reader.comicPager);
        assertEquals("long press on the left edge goes back", 0, reader.comicPager.getCurrentItem());
        reader.findViewById(R.id.right_edge).performLongClick();
        settle(reader.comicPager);
        assertEquals(1, reader.comicPager.getCurrentItem());
        // A forward swipe from 1 reaches 2, which is also stored as the comic's currentPageIndex.
        Readers.swipe(reader.comicPager, true);
        assertEquals(2, reader.comicPager.getCurrentItem());
        assertEquals("3", label(reader));
        assertEquals(2, Readers.comic("Saga 1").currentPageIndex);
        // Four seconds of main-looper time pass, after which the page label is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("the page number fades out", "hidden", label(reader));

        // Reads the cast manager's private consumers list by reflection so its size can be
        // compared across destroying and reopening the reader.
        Field field = DataCastManager.class.getDeclaredField("consumers");
        field.setAccessible(true);
        List<?> consumers = (List<?>) field.get(CastHelper.getDataCastManager(reader));
        int castConsumers = consumers.size();
        reader.finish();
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(reader);
        ComicActivity_ again = open(main, "Saga 1", ComicActivity_.class);
        assertEquals("reopens where the reader left", 2, again.comicPager.getCurrentItem());
        // The same count after a destroy and a new open shows that the destroyed reader removed
        // its own consumer from the list.
        assertEquals("the destroyed reader left the cast manager", castConsumers, consumers.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPageAlreadyOfTheShownSizeIsKept() throws Exception {
        Comic comic = new Comic();
        comic.baseFilesFolderPath = Fixtures.storage().getPath();
        // The adapter is built on an activity that is created but not set up, so only
        // resizePageBitmap is tested.
        ComicPagerAdapter adapter = new ComicPagerAdapter(Robolectric.buildActivity(ComicActivity_.class).get(), comic);
        // resizePageBitmap is private, so it is reached by reflection.
        Method resize = ComicPagerAdapter.class.getDeclaredMethod("resizePageBitmap", Bitmap.class, int.class);
        resize.setAccessible(true);
        // 1280 by 1920 is already the shown page height seen in aCbrComicShowsItsPagesInThePager;
        // the copy is immutable.
        Bitmap page = Bitmap.createBitmap(1280, 1920, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);

        // The bitmap handed back must not be recycled, since it may be the one passed in.
        assertFalse(((Bitmap) resize.invoke(adapter, page, 0)).isRecycled());
    }

    @Test
    public void browsePagesJumpsToThePickedPage() throws Exception {
        Fixtures.cbz("Comics", "Saga 1.cbz", 5);
        MainActivity_ main = App.startMain();
        ComicActivity_ reader = open(main, "Saga 1", ComicActivity_.class);

        shadowOf(reader).clickMenuItem(R.id.action_navigation);
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saga 1", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
        assertEquals("Page 1/5", ((TextView) dialog.findViewById(R.id.comicCurrentPageLabel)).getText().toString());
        GridView grid = dialog.findViewById(R.id.comicNavigationGridview);
        assertEquals(5, grid.getAdapter().getCount());
        // Clicking grid position 3 picks the fourth page, so the pager lands on item 3 with the
        // label 4.
        grid.performItemClick(null, 3, 3);
        // 750 ms of looper time let the dialog close and the jump finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));

        assertFalse(dialog.isShowing());
        assertEquals(3, reader.comicPager.getCurrentItem());
        assertEquals("4", label(reader));
    }

    @Test
    public void aPageBecomesTheCover() throws Exception {
        Fixtures.cbz("Comics", "Saga 1.cbz", 5);
        MainActivity_ main = App.startMain();
        ComicActivity_ reader = open(main, "Saga 1", ComicActivity_.class);
        // Moves to the second page before choosing it as cover.
        click(reader, R.id.right_edge);

        shadowOf(reader).clickMenuItem(R.id.action_use_as_cover);
        App.waitFor("the reader", () -> "The cover is updated".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("The cover is updated", ShadowToast.getTextOfLatestToast());
        String cover = Readers.comic("Saga 1").coverPath;
        // The new cover is a jpg under the storage's /.ACR/thumbs/ folder, its name starting with
        // Saga_1.
        assertTrue(cover, cover.startsWith("file://" + Fixtures.storage() + "/.ACR/thumbs/Saga_1") && cover.endsWith(".jpg"));
        assertTrue(new File(cover.replace("file://", "")).length() > 0);
    }

    private static List<Integer> menu(ComicActivity_ reader) {
        // A fresh RoboMenu is built and then prepared each time, so the items reflect the reader's
        // state at that moment.
        RoboMenu menu = new RoboMenu(reader);
        reader.onCreateOptionsMenu(menu);
        reader.onPrepareOptionsMenu(menu);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    @Test
    public void favouriteFromTheMenu() throws Exception {
        Fixtures.cbz("Comics", "Saga 1.cbz", 5);
        MainActivity_ main = App.startMain();
        ComicActivity_ reader = open(main, "Saga 1", ComicActivity_.class);
        assertTrue(menu(reader).contains(R.id.action_add_to_favorites));

        shadowOf(reader).clickMenuItem(R.id.action_add_to_favorites);
        App.idle();

        assertTrue(Readers.comic("Saga 1").isAFavoriteOne);
        assertTrue(menu(reader).contains(R.id.action_remove_from_favorites));
        assertFalse(menu(reader).contains(R.id.action_add_to_favorites));
        shadowOf(reader).clickMenuItem(R.id.action_remove_from_favorites);
        App.idle();
        assertFalse(Readers.comic("Saga 1").isAFavoriteOne);
    }

    @Test
    public void orientationLocksAndUnlocks() throws Exception {
        // With free rotation off, the reader starts with its orientation locked.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_free_rotation", false).commit();
        Fixtures.cbz("Comics", "Saga 1.cbz", 5);
        MainActivity_ main = App.startMain();
        ComicActivity_ reader = open(main, "Saga 1", ComicActivity_.class);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, reader.getRequestedOrientation());
        assertTrue(menu(reader).contains(R.id.action_orientation));

        shadowOf(reader).clickMenuItem(R.id.action_orientation);
        App.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, reader.getRequestedOrientation());
        assertTrue(menu(reader).contains(R.id.action_lock_orientation));
        assertFalse(menu(reader).contains(R.id.action_orientation));

        shadowOf(reader).clickMenuItem(R.id.action_lock_orientation);
        App.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, reader.getRequestedOrientation());
    }

    @Test
    public void aComicSentByAnotherAppOpensAndTurnsItsPages() throws Exception {
        File sent = Fixtures.cbz("Download", "Saga 2.cbz", 5);
        Uri uri = Uri.parse("content://com.other.files/shared/Saga%202.cbz");
        // The content resolver serves the archive's bytes for this URI, as another app's provider
        // would.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(sent));
        // Runs background jobs on the calling thread, so extraction is complete when setup
        // returns.
        BackgroundExecutor.setExecutor(Runnable::run);

        ComicActivity_ reader = Robolectric.buildActivity(ComicActivity_.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        App.idle();

        // The comic takes its name from the URI's last segment, decoded from "Saga%202.cbz", and
        // is copied into the cache as Saga_2.cbz.
        Comic comic = DataContainer.getInstance().selectedComic;
        assertEquals("Saga 2", comic.name);
        assertEquals(new File(reader.getCacheDir(), "Saga_2.cbz").getPath(), comic.filePath);
        assertTrue(DataContainer.getInstance().user.listComics.contains(comic));
        assertEquals(6, reader.comicPager.getAdapter().getCount());
        Readers.swipe(reader.comicPager, true);
        Readers.swipe(reader.comicPager, true);
        assertEquals(2, reader.comicPager.getCurrentItem());
        assertEquals("3", label(reader));
        assertEquals(2, comic.currentPageIndex);
    }

    @Test
    public void brokenFilesAnswerWithTheirError() throws Exception {
        // Bytes that are not a zip, so the cbz cannot be read.
        File broken = new File(Fixtures.storage(), "Comics/Broken 1.cbz");
        broken.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a zip".getBytes());
        }
        MainActivity_ main = App.startMain();
        ComicActivity_ reader = open(main, "Broken 1", ComicActivity_.class);
        assertEquals("This comic could not be opened", ShadowToast.getTextOfLatestToast());
        assertTrue(reader.isFinishing());

        // No stream is registered for this URI, so reading it fails and a different message is
        // shown.
        Uri unreadable = Uri.parse("content://com.other.files/shared/Gone%201.cbz");
        ComicActivity_ sent = Robolectric.buildActivity(ComicActivity_.class, new Intent(Intent.ACTION_VIEW, unreadable)).setup().get();
        App.idle();
        assertEquals("This file cannot be opened", ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isFinishing());
    }
}
