/*
 * Runs the shared sync walks against Google Drive, where a replacement for the Driven library
 * reads the cloud folder from a system property. serve sets that property and forget clears it
 * after each test. signIn returns the sign-in screen's result without any user input. The file
 * also holds cases that hold alike for every provider: multi-select downloads, deleting a comic
 * along with its extracted pages, Back on a fresh visit, unusual extensions, and the listing
 * updating the shown list on the main thread.
 */
package com.jalnotor.acr.android.gauntlet;

import com.bingzer.android.driven.gdrive.app.GoogleDriveActivity;
import com.jalnotor.acr.android.activities.SyncActivity_;

import android.os.Bundle;
import android.view.View;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.comics.Unzipper;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.testing.Fixtures;
import com.jalnotor.acr.android.tools.DataContainer;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google Drive (card 0), served by the Driven replacement from a local folder; and what the sync screen does alike for all. */
public class DriveTest extends SyncWalk {

    @Override
    int card() {
        return 0;
    }

    @Override
    void serve() {
        // Set before the app starts, since startApp calls serve before App.startMain.
        System.setProperty("driven.gdrive.folder", cloud.getPath());
    }

    @After
    public void forget() {
        // Cleared so the folder does not carry over into other tests run in the same JVM.
        System.clearProperty("driven.gdrive.folder");
    }

    @Override
    void signIn(SyncActivity_ sync) {
        // The empty consumer sets up the sign-in screen and hands its result back with no user
        // input.
        runForResult(sync, GoogleDriveActivity.class, screen -> { });
    }

    @Test
    public void signsInBrowsesFoldersAndRefreshes() throws Exception {
        walkSignInBrowseAndRefresh();
    }

    @Test
    public void downloadsAComicOnceAndDeletesIt() throws Exception {
        walkDownloadAndDelete();
    }

    @Test
    public void syncsAMarkedFolder() throws Exception {
        walkFolderSync();
    }

    @Test
    public void signsOut() throws Exception {
        walkSignOut(GoogleDriveActivity.class);
    }

    // What the sync screen does alike for every provider.

    @Test
    public void multiSelectDownloadsEachSelectedComicNotYetDownloaded() throws Exception {
        SyncActivity_ sync = open();
        tap(sync, "Series");
        // Issue 1 is downloaded first, so it is already in the Gauntlet folder when it is selected
        // below.
        tap(sync, "Issue 1.cbz");
        // A long press starts multi-select, and the row's selection mark becomes visible.
        press(sync, "Issue 2.cbr");
        assertEquals(View.VISIBLE, row(sync, "Issue 2.cbr").findViewById(R.id.fileSelection).getVisibility());
        // While selecting, taps add files to the selection instead of downloading them. This
        // includes Issue 1, which is already downloaded.
        tap(sync, "Issue 1.cbz");
        tap(sync, "Issue 3.cbz");
        menu(sync, R.id.action_download);
        assertTrue(gauntlet("Issue 2.cbr").isFile());
        assertTrue(gauntlet("Issue 3.cbz").isFile());

        tap(sync, "Issue 2.cbr");
        // A tap now gives the single-file "already downloaded" toast, which shows the download
        // action ended multi-select.
        assertEquals("multi-select is over", "Issue 2.cbr is already downloaded.", toast());
    }

    @Test
    public void deletingADownloadedComicTakesItOutOfTheLibraryWithItsPages() throws Exception {
        SyncActivity_ sync = open();
        tap(sync, "Series");
        tap(sync, "Issue 1.cbz");
        assertTrue(library().contains("Issue 1"));
        Comic comic = DataContainer.getInstance().getComicByName("Issue 1");
        DataContainer.getInstance().selectedComic = comic;
        Unzipper.unzip(main, comic.filePath, comic.name, null);
        File pages = new File(comic.baseFilesFolderPath);
        // The fixture built Issue 1 with 2 pages, so unzipping leaves two files in its pages
        // folder.
        assertEquals(2, pages.list().length);

        press(sync, "Issue 1.cbz");
        // The first item of the long-press dialog deletes the comic, which must empty its pages
        // folder, remove the file and drop it from the library.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        App.idle();
        assertEquals(0, pages.list().length);
        assertFalse(gauntlet("Issue 1.cbz").exists());
        assertFalse(library().contains("Issue 1"));
    }

    @Test
    public void aNewVisitStartsAtTheTop() throws Exception {
        SyncActivity_ sync = open();
        tap(sync, "Series");
        // The screen is recreated from the same intent with a fresh Bundle. Back must then finish
        // it from the top instead of returning into Series.
        SyncActivity_ recreated = Robolectric.buildActivity(SyncActivity_.class, sync.getIntent()).setup(new Bundle()).get();
        App.idle();
        back(recreated);
        assertTrue("Back at the top of a recreated screen leaves", recreated.isFinishing());
        // Signing out on the first screen makes the next open sign in again and start at the top.
        menu(sync, R.id.action_logout);
        SyncActivity_ again = open();
        back(again);
        assertTrue("Back at the top leaves", again.isFinishing());
    }

    @Test
    public void aPdfOrAComicWithAnUpperCaseExtensionKeepsItsName() throws Exception {
        Fixtures.cbz(cloud + "/Series", "Issue 5.CBZ", 1);
        Fixtures.pdf(cloud + "/Series", "Issue 6.pdf", 1);
        // PDF access is turned on for the user before the screen opens, so the .pdf file is tapped
        // with that access in place.
        DataContainer.getInstance().user.hasAccessToPdf = true;
        SyncActivity_ sync = open();
        tap(sync, "Series");
        tap(sync, "Issue 5.CBZ");
        tap(sync, "Issue 6.pdf");
        assertTrue(gauntlet("Issue 5.CBZ").isFile());
        assertTrue(gauntlet("Issue 6.pdf").isFile());
    }

    @Test
    public void aListingChangesTheShownListOnlyOnTheMainThread() throws Exception {
        SyncActivity_ sync = open();
        List<Runnable> background = new ArrayList<>();
        // Background tasks are collected in the list instead of run, so the test chooses when and
        // on which thread each one runs.
        BackgroundExecutor.setExecutor(background::add);
        tap(sync, "Series");
        // The idle after this task lets its answer post the next background task, which is the
        // filtering.
        runOffMain(background.remove(0)); // the listing, whose answer asks for the filtering
        App.idle();
        runOffMain(background.remove(0));
        // The filtering has run off the main thread, yet the shown list stays empty until the main
        // looper is idled.
        assertEquals(List.of(), names(sync));
        App.idle();
        assertEquals(4, names(sync).size());
    }

    /**
     * Joining waits for the task to end, so assertions made after it see all its work done.
     */
    private static void runOffMain(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }
}
