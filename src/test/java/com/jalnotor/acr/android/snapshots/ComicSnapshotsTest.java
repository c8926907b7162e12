/*
 * Robolectric tests of comic snapshots, run in native graphics mode so crops, JPEG files and the
 * wallpaper hold real pixels. takeSnapshot drives the reader's snapshot menu through the cropper
 * and the comment dialog. While it runs, background work is moved off the main thread, and it is
 * put back to inline execution afterwards. The first test takes two snapshots and follows them
 * through the list, search, details, share, wallpaper and delete. Each change on the details
 * screen reaches the list through the activity result handed back to the library. The second test
 * deletes a snapshot's file first and checks that it is reported and dropped from the list.
 */
package com.jalnotor.acr.android.snapshots;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.ComicActivity_;
import com.jalnotor.acr.android.activities.SnapshotDetailsActivity_;
import com.jalnotor.acr.android.activities.TakeSnapshotActivity_;
import com.jalnotor.acr.android.comics.SnapshotHelper_;
import com.jalnotor.acr.android.models.Snapshot;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.testing.Fixtures;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicSnapshotsTest {

    private MainActivity_ main;

    /** Closes the program, so its page server frees port 9001 for the tests of other sandboxes. */
    @After
    public void closeTheProgram() {
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main);
    }

    @Test
    public void aCroppedPageAndCommentAreSavedListedNewestFirstFoundShownSharedSetAsWallpaperAndDeleted() throws Exception {
        Fixtures.cbz("Comics", "Saga 1.cbz", 3);
        main = App.startMain();
        ComicActivity_ reader = Steps.openFromLibrary(main, ComicActivity_.class);
        takeSnapshot(reader, "First panel");
        reader.comicPager.setCurrentItem(1);
        App.idle();
        takeSnapshot(reader, "Second panel");

        // getSnapshots returns the oldest first, so index i is the snapshot of page index i, whose
        // fixture is Fixtures.page(i + 1).
        List<Snapshot> saved = SnapshotHelper_.getInstance_(main).getSnapshots();
        assertEquals(2, saved.size());
        for (int i = 0; i < 2; i++) {
            File jpeg = new File(saved.get(i).imagePath);
            assertEquals(new File(Fixtures.storage(), "ACR/Snapshots"), jpeg.getParentFile());
            // The comic name with its space turned into an underscore, followed by sixteen word
            // characters.
            assertTrue(jpeg.getName().matches("Saga_1_\\w{16}\\.jpg"));
            BufferedImage crop = ImageIO.read(jpeg);
            // The crop's centre pixel must have the colour of the page it came from.
            assertColour(Fixtures.page(i + 1), crop.getRGB(crop.getWidth() / 2, crop.getHeight() / 2));
        }

        // Drawer item 5 opens the snapshot list.
        main.selectDrawerItem(5);
        App.idle();
        // The list shows the newest first, with card names joined by " | ".
        assertEquals("Second panel | First panel", Steps.cards(main, R.id.snapshotName));
        // The search ignores case: "first" finds "First panel". An empty search brings back the
        // whole list.
        Steps.search(main, "first");
        assertEquals("First panel", Steps.cards(main, R.id.snapshotName));
        Steps.search(main, "");
        assertEquals("Second panel | First panel", Steps.cards(main, R.id.snapshotName));

        // The first card is the newest, "Second panel", which is saved.get(1).
        Steps.card(main, 0).performClick();
        SnapshotDetailsActivity_ details = App.startNext(main, SnapshotDetailsActivity_.class);
        ImageView image = details.findViewById(R.id.snapshotImage);
        App.waitFor("the snapshot screen", () -> image.getDrawable() != null);
        assertEquals("Second panel", ((TextView) details.findViewById(R.id.snapshotComment)).getText().toString());
        assertEquals("Saga 1", ((TextView) details.findViewById(R.id.snapshotComicName)).getText().toString());

        shadowOf(details).clickMenuItem(R.id.action_snapshot_share);
        Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is a file URI of the saved JPEG itself.
        assertEquals(Uri.parse("file://" + saved.get(1).imagePath), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Second panel (a snapshot from ACR)", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/*", share.getType());

        shadowOf(details).clickMenuItem(R.id.action_snapshot_wallpaper);
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(details)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // The wallpaper is the second snapshot, so its centre has the colour of fixture page 2.
        assertColour(Fixtures.page(2), wallpaper.getPixel(wallpaper.getWidth() / 2, wallpaper.getHeight() / 2));

        shadowOf(details).clickMenuItem(R.id.action_snapshot_delete);
        assertEquals("Snapshot deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(saved.get(1).imagePath).exists());
        assertTrue(details.isFinishing());
        // The details activity is finishing, so its result is handed to the library by hand, which
        // then reloads the list.
        shadowOf(main).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), null);
        App.idle();
        assertEquals("First panel", Steps.cards(main, R.id.snapshotName));
    }

    @Test
    public void aSnapshotWhoseFileIsGoneIsAnsweredAndDropped() throws Exception {
        Fixtures.cbz("Comics", "Saga 1.cbz", 3);
        main = App.startMain();
        ComicActivity_ reader = Steps.openFromLibrary(main, ComicActivity_.class);
        takeSnapshot(reader, "Lost panel");
        // Deleting the JPEG leaves the saved entry pointing at a missing file.
        assertTrue(new File(SnapshotHelper_.getInstance_(main).getSnapshots().get(0).imagePath).delete());

        main.selectDrawerItem(5);
        App.idle();
        Steps.card(main, 0).performClick();
        SnapshotDetailsActivity_ details = App.startNext(main, SnapshotDetailsActivity_.class);
        // The details screen finishes by itself once it finds the file missing.
        App.waitFor("the snapshot screen", details::isFinishing);
        assertEquals("The snapshot file is gone", ShadowToast.getTextOfLatestToast());
        shadowOf(main).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), null);
        App.idle();
        // The library drops the entry and shows its empty-list view.
        assertTrue(SnapshotHelper_.getInstance_(main).getSnapshots().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptySnapshotsList).getVisibility());
    }

    /** The reader's snapshot menu: the page goes into the cropper, the crop is kept with the comment. */
    private static void takeSnapshot(ComicActivity_ reader, String comment) throws InterruptedException {
        // The cropper and the save run their background work on another thread here, which
        // Steps.settle then waits out.
        Steps.backgroundOffMainThread();
        shadowOf(reader).clickMenuItem(R.id.action_snapshot);
        TakeSnapshotActivity_ take = App.startNext(reader, TakeSnapshotActivity_.class);
        Steps.settle();
        shadowOf(take).clickMenuItem(R.id.action_validate);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saga 1", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.snapshotComment)).setText(comment);
        dialog.findViewById(R.id.validateSnapshotButton).performClick();
        Steps.settle();
        assertEquals("Snapshot saved", ShadowToast.getTextOfLatestToast());
        assertTrue(take.isFinishing());
        // From here on, background tasks run at once on the calling thread, for the rest of the
        // test.
        BackgroundExecutor.setExecutor(Runnable::run);
    }

    private static void assertColour(byte[] png, int actual) throws Exception {
        // The fixture's top-left pixel is taken as the page colour, so each fixture page is
        // expected to be of one colour.
        int expected = ImageIO.read(new ByteArrayInputStream(png)).getRGB(0, 0);
        // Blue, green and red are compared one byte at a time, and alpha is not compared. Each
        // channel may differ by up to 7, since the JPEG encoding shifts colours: expected 0x336699
        // against actual 0x34659A differs by 1 in each channel and passes.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 8);
        }
    }
}
