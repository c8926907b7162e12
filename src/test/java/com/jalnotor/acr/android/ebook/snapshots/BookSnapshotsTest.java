/*
 * Takes text snapshots from the e-book reader and follows them through the snapshots screen,
 * drawer item 5: the list, search, the details screen, sharing and deletion. takeSnapshot copies a
 * clip to the clipboard and saves it through the snapshot screen with a comment. With nothing
 * copied, the reader answers with a toast instead.
 */
package com.jalnotor.acr.android.ebook.snapshots;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.BookReaderActivity_;
import com.jalnotor.acr.android.activities.TakeBookSnapshotActivity_;
import com.jalnotor.acr.android.activities.epub.SnapshotBookDetailsActivity_;
import com.jalnotor.acr.android.snapshots.Steps;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.testing.Fixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookSnapshotsTest {

    @Test
    public void copiedTextBecomesATextSnapshotListedFoundShownSharedAndDeleted() throws Exception {
        Fixtures.epub("Books", "Dune.epub", "Dune", "Frank Herbert", 3);
        MainActivity_ main = App.startMain();
        BookReaderActivity_ reader = Steps.openFromLibrary(main, BookReaderActivity_.class);
        // Moves to a chapter page before any snapshot is taken.
        reader.comicPager.setCurrentItem(2);
        App.idle();
        // Angle brackets in plain text stay exactly as typed, as the list below shows.
        takeSnapshot(reader, ClipData.newPlainText("copied", "The spice <must> flow"), "Spice");
        // From an HTML clip only the plain text is kept, as the check in takeSnapshot and the list
        // below show.
        takeSnapshot(reader, ClipData.newHtmlText("copied", "Fear is the mind-killer", "<b>Fear</b> is the mind-killer"), "Fear");

        main.selectDrawerItem(5);
        App.idle();
        // The later snapshot is listed first.
        assertEquals("Fear is the mind-killer | The spice <must> flow", Steps.cards(main, R.id.snapshotText));
        Steps.search(main, "spice");
        assertEquals("The spice <must> flow", Steps.cards(main, R.id.snapshotText));
        Steps.search(main, "");

        // Card 0 is the Fear snapshot.
        Steps.card(main, 0).performClick();
        SnapshotBookDetailsActivity_ details = App.startNext(main, SnapshotBookDetailsActivity_.class);
        assertEquals("Fear is the mind-killer", text(details, R.id.snapshotText));
        assertEquals("Fear", text(details, R.id.snapshotComment));
        assertEquals("Dune", text(details, R.id.snapshotComicName));
        // A text snapshot offers no wallpaper action.
        assertNull(shadowOf(details).getOptionsMenu().findItem(R.id.action_snapshot_wallpaper));

        shadowOf(details).clickMenuItem(R.id.action_snapshot_share);
        // Sharing starts a chooser, and the share intent itself travels in its EXTRA_INTENT.
        Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Fear is the mind-killer (a snapshot from ACR)", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", share.getType());

        shadowOf(details).clickMenuItem(R.id.action_snapshot_delete);
        assertEquals("Snapshot deleted", ShadowToast.getTextOfLatestToast());
        // Passes the details screen's result back to the main activity, which then drops the
        // deleted card.
        shadowOf(main).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), null);
        App.idle();
        assertEquals("The spice <must> flow", Steps.cards(main, R.id.snapshotText));
    }

    @Test
    public void anEmptyClipboardIsAnswered() throws Exception {
        Fixtures.epub("Books", "Dune.epub", "Dune", "Frank Herbert", 3);
        MainActivity_ main = App.startMain();
        BookReaderActivity_ reader = Steps.openFromLibrary(main, BookReaderActivity_.class);

        // With nothing on the clipboard, no snapshot screen is started.
        shadowOf(reader).clickMenuItem(R.id.action_snapshot);

        assertEquals("Select and copy some text first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    /** Text copied in the reader, then the reader's snapshot menu, a comment and Save. */
    private static void takeSnapshot(BookReaderActivity_ reader, ClipData copied, String comment) {
        ((ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(copied);
        shadowOf(reader).clickMenuItem(R.id.action_snapshot);
        TakeBookSnapshotActivity_ take = App.startNext(reader, TakeBookSnapshotActivity_.class);
        // The snapshot screen shows the clip's text and the book's name before the comment is
        // typed.
        assertEquals(copied.getItemAt(0).getText().toString(), text(take, R.id.snapshotText));
        assertEquals("Dune", text(take, R.id.bookName));
        ((EditText) take.findViewById(R.id.snapshotComment)).setText(comment);
        take.findViewById(R.id.validateSnapshotButton).performClick();
        App.idle();
        assertEquals("Snapshot saved", ShadowToast.getTextOfLatestToast());
        // Saving closes the snapshot screen.
        assertTrue(take.isFinishing());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
