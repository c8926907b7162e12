/*
 * Opens epubs from the library in BookReaderActivity_ and checks what each pager page shows. Page
 * 0 is a zoomable image of the cover, each following page is a WebView given one chapter, and a
 * final slot opens the end screen. html reads back the last data given to a page's WebView, and
 * shown polls the current page until a heading arrives, since chapters load after the page exists.
 * The Comic from Readers.comic holds the saved page and scroll; the reader reads them on opening
 * and writes them while reading.
 */
package com.jalnotor.acr.android.ebook.readers;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.BookReaderActivity_;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.readers.Readers;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.testing.Fixtures;
import com.jalnotor.acr.android.ui.ZoomableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static com.jalnotor.acr.android.readers.Readers.pageAt;
import static com.jalnotor.acr.android.readers.Readers.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The e-book reader on books of the library: the cover, one web page per chapter, the saved place,
 * browsing and the end screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BookReaderTest {

    /** The chapter a page was given, as the WebView received it. */
    private static String html(View page) {
        // A page that is not a WebView, or has nothing loaded yet, gives an empty string, so the
        // poll in shown keeps waiting instead of failing.
        if (!(page instanceof WebView)) {
            return "";
        }
        ShadowWebView.LoadData data = shadowOf((WebView) page).getLastLoadData();
        if (data == null) {
            return "";
        }
        // Chapters are passed as base64 UTF-8 HTML, and the decode below relies on both.
        assertEquals("text/html; charset=utf-8", data.mimeType);
        assertEquals("base64", data.encoding);
        return new String(Base64.decode(data.data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /** The chapter on the page the reader shows, once its loader is done. */
    private static String shown(BookReaderActivity_ reader) throws Exception {
        View page = pageAt(reader.comicPager, reader.comicPager.getCurrentItem());
        // Waits until the page's HTML holds a closing heading tag, then reads it once more to
        // return it.
        App.waitFor("the reader", () -> html(page).contains("</h1>"));
        return html(page);
    }

    @Test
    public void theCoverThenOneChapterPerPage() throws Exception {
        Fixtures.epub("Books", "Dune.epub", "Dune", "Frank Herbert", 3);
        MainActivity_ main = App.startMain();
        BookReaderActivity_ reader = Readers.open(main, "Dune", BookReaderActivity_.class);

        assertEquals("Dune", reader.getSupportActionBar().getTitle());
        assertEquals("cover, 3 chapters and the end slot", 5, reader.comicPager.getAdapter().getCount());
        ImageView cover = (ImageView) pageAt(reader.comicPager, 0);
        assertTrue(cover instanceof ZoomableImageView);
        // The cover bitmap is decoded after the page is made, so its drawable is awaited.
        App.waitFor("the reader", () -> cover.getDrawable() instanceof BitmapDrawable);
        assertTrue(cover.getDrawable() instanceof BitmapDrawable);

        swipe(reader.comicPager, true);
        String chapter = shown(reader);
        assertTrue(chapter, chapter.contains("<h1>Chapter 1</h1>"));
        // The reader puts a font style into the chapter, and that style must end inside the head.
        assertTrue(chapter, chapter.contains("<style type=\"text/css\">body {font-family: 'Roboto'; }"));
        assertTrue(chapter, chapter.indexOf("</style>") < chapter.indexOf("</head>"));
        swipe(reader.comicPager, true);
        swipe(reader.comicPager, true);
        assertEquals(3, reader.comicPager.getCurrentItem());
        assertTrue(shown(reader).contains("<h1>Chapter 3</h1>"));
        // The label counts from 1 with the cover as page 1, so index 3 shows 4, and the same index
        // is saved on the Comic.
        assertEquals("4", ((TextView) reader.findViewById(R.id.pageNumberLabel)).getText().toString());
        assertEquals(3, Readers.comic("Dune").currentPageIndex);
    }

    @Test
    public void theSavedPageAndScrollComeBack() throws Exception {
        // One chapter between the cover and the end slot: a single page loader, whose page gets
        // the saved scroll (with more, the first loader done gets it).
        Fixtures.epub("Books", "Dune.epub", "Dune", "Frank Herbert", 1);
        MainActivity_ main = App.startMain();
        Comic book = Readers.comic("Dune");
        book.currentPageIndex = 1;
        book.sc = 150;

        BookReaderActivity_ reader = Readers.open(main, "Dune", BookReaderActivity_.class);

        // The reader opens on the saved index and restores the saved scroll of 150 on that page.
        assertEquals(1, reader.comicPager.getCurrentItem());
        assertTrue(shown(reader).contains("<h1>Chapter 1</h1>"));
        assertEquals(150, pageAt(reader.comicPager, 1).getScrollY());
        // Scrolling the page writes the new offset back into the Comic's sc.
        pageAt(reader.comicPager, 1).scrollTo(0, 300);
        assertEquals(300, book.sc);
    }

    @Test
    public void browsePagesJumpsToThePickedPage() throws Exception {
        Fixtures.epub("Books", "Dune.epub", "Dune", "Frank Herbert", 3);
        MainActivity_ main = App.startMain();
        BookReaderActivity_ reader = Readers.open(main, "Dune", BookReaderActivity_.class);

        // The navigation menu lists the cover and the three chapters, four items starting at "Page
        // 1", leaving out the end slot.
        shadowOf(reader).clickMenuItem(R.id.action_navigation);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Page 1", dialog.getItems()[0].toString());
        assertEquals(4, dialog.getItems().length);
        dialog.clickOnItem(3);
        // The check runs only after the main looper's clock has moved 750 ms, so any delayed step
        // of the jump has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));

        assertEquals(3, reader.comicPager.getCurrentItem());
        assertTrue(shown(reader).contains("<h1>Chapter 3</h1>"));
    }

    @Test
    public void theEndScreenFollowsTheLastChapterAndSuggestsTheNextBook() throws Exception {
        Fixtures.epub("Books", "Dune.epub", "Dune", "Frank Herbert", 3);
        Fixtures.epub("Books", "Dune Messiah.epub", "Dune Messiah", "Frank Herbert", 2);
        // Night mode is set before the activity starts, and the chapter HTML then carries the dark
        // body style.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_night_mode", true).commit();
        MainActivity_ main = App.startMain();
        // Opens on the last chapter, so one swipe forward reaches the end slot.
        Readers.comic("Dune").currentPageIndex = 3;
        BookReaderActivity_ reader = Readers.open(main, "Dune", BookReaderActivity_.class);
        assertTrue(shown(reader).contains("body{background:#414141; color: #fff;}"));

        swipe(reader.comicPager, true);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.lastPageFragment).getVisibility());
        assertEquals("night mode", Color.BLACK, ((ColorDrawable) reader.findViewById(R.id.lastPageContainer).getBackground()).getColor());
        assertEquals("Dune", ((TextView) reader.findViewById(R.id.comicName)).getText().toString());
        assertEquals("no character link for books", View.GONE, reader.findViewById(R.id.learnMoreButton).getVisibility());
        // Back to reading hides the end screen and leaves the pager on the last chapter.
        reader.findViewById(R.id.lastPageBackToReading).performClick();
        Readers.settle(reader.comicPager);
        assertEquals(View.GONE, reader.findViewById(R.id.lastPageFragment).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.readerLayout).getVisibility());
        assertEquals(3, reader.comicPager.getCurrentItem());

        swipe(reader.comicPager, true);
        ViewGroup suggestions = reader.findViewById(R.id.suggestionsLayout);
        // Suggestions fill in after the end screen shows, so the test waits for the first row.
        App.waitFor("the reader", () -> suggestions.getChildCount() > 0);
        assertEquals("Dune Messiah", ((TextView) suggestions.getChildAt(0).findViewById(R.id.suggestionName)).getText().toString());
        // Tapping the suggestion starts a new reader on that book.
        suggestions.getChildAt(0).performClick();
        BookReaderActivity_ next = App.startNext(reader, BookReaderActivity_.class);
        assertEquals("Dune Messiah", next.getSupportActionBar().getTitle());
    }
}
