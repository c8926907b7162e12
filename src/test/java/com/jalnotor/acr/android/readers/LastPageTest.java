/*
 * Robolectric tests that read a three-page archive past its last page and check the end screen
 * that follows. The setup writes two archives and a PDF and starts the library. The PDF is added
 * straight into the user's comic list, and it shows up as a suggestion and in the library grid.
 * The setup then opens the first archive and turns past its last page, so every test starts on the
 * end screen. Each test drives the screen through click and reads it through text or the
 * DataContainer singleton. Each click settles the pager before anything is checked.
 */
package com.jalnotor.acr.android.readers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.ComicActivity_;
import com.jalnotor.acr.android.activities.PdfActivity_;
import com.jalnotor.acr.android.library.Ui;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.testing.Fixtures;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.ui.MatrixImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;

import static com.jalnotor.acr.android.readers.Readers.settle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The end screen after the last page of a comic: the comic, its actions and what to read next.
 */
@RunWith(RobolectricTestRunner.class)
public class LastPageTest {

    /**
     * The library activity that the reader is started from; the Back test adds and opens a further
     * comic through it.
     */
    private MainActivity_ main;
    /**
     * The reader for Spider-Man 1, already on its end screen once the setup has run.
     */
    private ComicActivity_ reader;

    @Before
    public void readToTheEnd() throws Exception {
        // Three pages each, matching the three key presses in readToTheEnd: the third press goes
        // past page index 2 onto the end screen.
        Fixtures.cbz("Comics", "Spider-Man 1.cbz", 3);
        Fixtures.cbz("Comics", "Spider-Man 2.cbz", 3);
        // Started after both archives exist, so the library holds them. A file written later needs
        // the refresh menu item, as backAtOnceThenTheCoverArrives does.
        main = App.startMain();
        // A PDF the user imported earlier.
        Comic pdf = new Comic();
        // The PDF is written to disk but added to the list by hand, so it takes part as a comic of
        // the library without a scan.
        pdf.filePath = Fixtures.pdf("Comics", "Spider-Man 3.pdf", 2).getPath();
        pdf.name = "Spider-Man 3";
        DataContainer.getInstance().user.listComics.add(pdf);
        reader = Readers.open(main, "Spider-Man 1", ComicActivity_.class);
        // The helper leaves its last turn unsettled, so this settle ends it and every test begins
        // with the end screen shown.
        readToTheEnd(reader);
        settle(reader.comicPager);
    }

    /** Turns the three pages to the end screen, the last turn left unsettled. */
    private static void readToTheEnd(ComicActivity_ reader) {
        // Each press but the first waits for the turn before it to end, so no key lands while the
        // pager is still scrolling.
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                settle(reader.comicPager);
            }
            // The last press is left unsettled so a caller can choose how to finish it: the setup
            // settles it, while the Back test runs the main looper one task at a time.
            reader.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
    }

    private String text(int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        reader.findViewById(id).performClick();
        // Settling after the click lets posted work and any pager scroll finish before the caller
        // asserts. It stays under the 3 s fade of the page number.
        settle(reader.comicPager);
    }

    @Test
    public void theEndScreenShowsTheComicAndItsActions() throws Exception {
        assertEquals(View.GONE, reader.findViewById(R.id.readerLayout).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.lastPageFragment).getVisibility());
        assertEquals("Spider-Man 1", text(R.id.comicName));
        assertEquals("Spider-Man 1", text(R.id.coloredHeaderTitle));
        // Reaching the end screen once counts as one reading.
        assertEquals(1, Readers.comic("Spider-Man 1").readCount);
        ImageView cover = reader.findViewById(R.id.comicCover);
        // The cover is loaded away from the main thread, so the test polls until a bitmap drawable
        // is set.
        App.waitFor("the reader", () -> cover.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertTrue(cover.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

        click(R.id.addFavoriteButton);
        assertTrue(Readers.comic("Spider-Man 1").isAFavoriteOne);
        // The favourite icon is checked through the resource it was created from.
        assertEquals(R.drawable.ic_action_important,
                shadowOf(((ImageView) reader.findViewById(R.id.addFavoriteImage)).getDrawable()).getCreatedFromResId());

        click(R.id.lastPageAddToCollection);
        // The collection dialog lists "New collection" as its first entry.
        assertEquals("New collection", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));

        click(R.id.lastPageShare);
        // Sharing starts a chooser; the text to share sits in the intent it wraps, not in the
        // chooser itself.
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("I just finished reading Spider-Man 1",
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // The name tells a character of the asset lists: the link shows, and a tap on it searches.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.learnMoreButton).getVisibility());
        assertEquals("Learn more about Spider-man", text(R.id.learnMoreButton));
        click(R.id.lastPageLearnMore);
        Intent browser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The search query is the character's name in lower case, "spider-man" for "Spider-man".
        assertEquals("https://google.com/search?q=spider-man", browser.getDataString());
    }

    /**
     * Leaves the reader as soon as the end screen shows, before a later task delivers the cover.
     * It then lets that work run on against a destroyed activity and passes if the reader is
     * finishing and the library grid still lists all four titles.
     */
    @Test
    public void backAtOnceThenTheCoverArrives() throws Exception {
        // Named after a character, so the biography lookup comes back after Back too.
        Fixtures.cbz("Comics", "Wolverine Weekend 1.cbz", 3);
        // The refresh picks up the archive written after the library started.
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        App.waitFor("its cover", () -> Readers.comic("Wolverine Weekend 1").coverPath != null);
        ComicActivity_ next = Readers.open(main, "Wolverine Weekend 1", ComicActivity_.class);
        readToTheEnd(next);
        // Only until the end screen shows: the cover comes in a later task.
        while (next.findViewById(R.id.lastPageFragment).getVisibility() != View.VISIBLE) {
            // Running one task at a time stops as soon as the end screen is visible, leaving the
            // cover task still queued.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        next.onBackPressed();
        // Pause, stop and destroy are called by hand after Back, so the activity is fully torn
        // down before the late work arrives.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(next);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(next);
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(next);
        long coverWork = SystemClock.uptimeMillis() + 3000;
        // Polls until three seconds of uptime have passed, giving the pending cover work time to
        // reach the destroyed activity.
        App.waitFor("the cover work", () -> SystemClock.uptimeMillis() > coverWork);

        assertTrue(next.isFinishing());
        // The PDF added in the setup lists third, between the two Spider-Man archives and the
        // comic added here.
        assertEquals(asList("Spider-Man 1", "Spider-Man 2", "Spider-Man 3", "Wolverine Weekend 1"), Ui.titles(Ui.grid(main)));
    }

    @Test
    public void backToReadingShowsTheLastPageAgain() {
        // Going back from the end screen shows the reader again on the last page, index 2 of
        // three, and stores that index on the comic.
        click(R.id.lastPageBackToReading);

        assertEquals(View.VISIBLE, reader.findViewById(R.id.readerLayout).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.lastPageFragment).getVisibility());
        assertEquals(2, reader.comicPager.getCurrentItem());
        assertEquals(2, Readers.comic("Spider-Man 1").currentPageIndex);

        // Reached by a swipe this time.
        Readers.swipe(reader.comicPager, true);
        // A swipe from the last page reaches the end screen the same way the key press does.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.lastPageFragment).getVisibility());
        click(R.id.lastPageBackToReading);
        assertEquals(View.GONE, reader.findViewById(R.id.lastPageFragment).getVisibility());
        assertEquals(2, reader.comicPager.getCurrentItem());
    }

    @Test
    public void suggestionsOpenInTheirOwnReader() throws Exception {
        ViewGroup suggestions = reader.findViewById(R.id.suggestionsLayout);
        // Suggestions fill in after the end screen shows, so the test waits for at least one row.
        App.waitFor("the reader", () -> suggestions.getChildCount() > 0);
        View pdf = null, cbz = null;
        // Rows are found by their name text, so their order does not matter; both must be present.
        for (int i = 0; i < suggestions.getChildCount(); i++) {
            String name = ((TextView) suggestions.getChildAt(i).findViewById(R.id.suggestionName)).getText().toString();
            if (name.equals("Spider-Man 3")) {
                pdf = suggestions.getChildAt(i);
            } else if (name.equals("Spider-Man 2")) {
                cbz = suggestions.getChildAt(i);
            }
        }
        assertNotNull(pdf);
        assertNotNull(cbz);

        // A PDF suggestion starts the PDF reader, makes that comic the selected one and finishes
        // this reader.
        pdf.performClick();
        assertEquals(PdfActivity_.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Spider-Man 3", DataContainer.getInstance().selectedComic.name);
        assertTrue(reader.isFinishing());
        cbz.performClick();
        // An archive suggestion starts another comic reader.
        App.startNext(reader, ComicActivity_.class);
        assertEquals("Spider-Man 2", DataContainer.getInstance().selectedComic.name);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theHeaderBandIsAsHighAsTheHeader() throws Exception {
        // Built by hand, so only the bitmap handling is tested and no image needs to load.
        MatrixImageView header = new MatrixImageView(reader);
        // The private Picasso target is taken out by reflection so a bitmap can be handed to it
        // directly, as a finished load would.
        Field target = MatrixImageView.class.getDeclaredField("matrixTarget");
        target.setAccessible(true);
        ((Target) target.get(header)).onBitmapLoaded(Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888), Picasso.LoadedFrom.DISK);

        // At xhdpi one dp is two pixels, so a 150 dp band is 300 px high, whatever height the 400
        // by 500 source bitmap has.
        assertEquals("150 dp at twice the baseline density", 300, ((BitmapDrawable) header.getDrawable()).getBitmap().getHeight());
    }
}
