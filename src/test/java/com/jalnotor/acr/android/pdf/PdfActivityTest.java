/*
 * These tests check the PDF reader against its web page. The test plays the page by calling the
 * activity's JavaScript interface named Android, and reads what the activity asks of the page from
 * the last javascript: URL its WebView loaded. Billing answers come from BillingStandIn or its
 * subclasses, installed before the reader starts: one reports the reader as bought, one offers a
 * purchase intent. PDFs are opened either from the library through selectComic, or as a VIEW
 * intent from another app with background work on a separate thread.
 */
package com.jalnotor.acr.android.pdf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.PdfActivity;
import com.jalnotor.acr.android.activities.PdfActivity_;
import com.jalnotor.acr.android.comics.ComicsManager;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.testing.Billing;
import com.jalnotor.acr.android.testing.Fixtures;
import com.jalnotor.acr.android.tools.DataContainer;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PDF reader as the page drives it: the page's calls come through the activity's "Android"
 * interface, and what the activity asks of the page is the javascript: URL its WebView loads last.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfActivityTest {

    /**
     * The page URL is this prefix followed by the URL-encoded file path. The encoding keeps a # in
     * a file name from starting a fragment.
     */
    private static final String PAGE = "file:///android_asset/pdf/index.html?file=";

    /** Play answering that the PDF reader was bought. */
    private static class Owned extends BillingStandIn {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Starts from the base class's purchase list and adds the pdf_reader SKU, so the
            // reader finds it already bought.
            Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
            owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("pdf_reader");
            return owned;
        }
    }

    /** Play offering the purchase screen. */
    private static class Buyable extends BillingStandIn {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            // Response code 0 with a BUY_INTENT. The pending intent's action carries the SKU,
            // which lets a test read the requested product from the started intent.
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("buy " + sku), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    }

    /** Puts a 3-page PDF in the library and opens it from the library screen, with this billing answer. */
    private PdfActivity_ openLibraryPdf(BillingStandIn billing) throws Exception {
        // Installed before the main screen starts, so the reader's purchase query gets this
        // answer.
        Billing.install(RuntimeEnvironment.getApplication(), billing);
        MainActivity_ main = App.startMain();
        Comic comic = new Comic();
        // The comic is added straight to the user's list rather than imported. Its name comes from
        // the file name, here "Saga #1".
        comic.filePath = Fixtures.pdf("Comics", "Saga #1.pdf", 3).getPath();
        comic.name = ComicsManager.getComicNameFromPath(comic.filePath);
        DataContainer.getInstance().user.listComics.add(comic);
        main.selectComic(comic, null);
        return App.startNext(main, PdfActivity_.class);
    }

    private static PdfActivity.PdfWebAppInterface page(PdfActivity activity) {
        // The shadow keeps the object registered under the name Android, and calling its methods
        // acts as the page would.
        return (PdfActivity.PdfWebAppInterface) shadowOf((WebView) activity.findViewById(R.id.comicWebview)).getJavascriptInterface("Android");
    }

    private static String loaded(PdfActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.comicWebview)).getLastLoadedUrl();
    }

    /** The purchase dialog's button, if the dialog shows. */
    private static View purchaseButton() {
        // Several dialogs may have been shown; only one that is still showing and holds the
        // purchase button counts.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.getPdfButton) != null) {
                return dialog.findViewById(R.id.getPdfButton);
            }
        }
        return null;
    }

    private static boolean purchaseDialogShown() {
        return purchaseButton() != null;
    }

    @Test
    public void aLibraryPdfOpensInThePageWhichGivesItsPagesAndCover() throws Exception {
        PdfActivity_ activity = openLibraryPdf(new Owned());
        Comic comic = DataContainer.getInstance().selectedComic;

        assertEquals(PAGE + Uri.encode(comic.filePath), loaded(activity));
        assertTrue("the name's # stays in the file parameter", loaded(activity).endsWith("Saga%20%231.pdf"));
        // The progress dialog stays up until the page reports its page count.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(purchaseDialogShown());

        page(activity).setPagesCount(3);
        App.idle();
        assertEquals("Saga #1", activity.getSupportActionBar().getTitle());
        assertFalse("the progress dialog closes", ShadowDialog.getLatestDialog().isShowing());
        // With no cover stored yet, the reader asks the page for one through getComicCover.
        assertEquals("no cover yet: the page is asked for one", "javascript:getComicCover()", loaded(activity));
        assertEquals(comic, DataContainer.getInstance().user.lastReadComic);

        page(activity).setCoverImageInBase64(Base64.encodeToString(Fixtures.page(1), Base64.DEFAULT));
        App.idle();
        assertTrue(comic.coverPath.startsWith("file://") && comic.coverPath.endsWith("/Covers/Saga_#1.jpg"));
        assertTrue(new File(comic.coverPath.substring("file://".length())).length() > 0);
    }

    @Test
    public void pagesTurnThroughThePageAndTheEndScreenFollowsTheLast() throws Exception {
        PdfActivity_ activity = openLibraryPdf(new Owned());
        Comic comic = DataContainer.getInstance().selectedComic;
        View readerLayout = activity.findViewById(R.id.readerLayout);
        page(activity).setPagesCount(3);
        page(activity).setCoverImageInBase64(Base64.encodeToString(Fixtures.page(1), Base64.DEFAULT));

        activity.findViewById(R.id.right_edge).performClick();
        assertEquals("javascript:onNextPage()", loaded(activity));
        // The page reports 1-based page numbers: 3 shows as "3", while the comic stores the
        // 0-based index 2.
        page(activity).setCurrentPageIndex(3);
        App.idle();
        assertEquals("3", ((TextView) activity.findViewById(R.id.pageNumberLabel)).getText().toString());
        assertEquals(2, comic.currentPageIndex);
        assertEquals(View.VISIBLE, readerLayout.getVisibility());

        activity.findViewById(R.id.right_edge).performClick();
        // Page 4 is past the 3-page count. The reader hides, the last-page fragment shows, and the
        // saved index resets to 0.
        page(activity).setCurrentPageIndex(4);
        App.idle();
        assertEquals("after the last page", View.GONE, readerLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.getSupportFragmentManager().findFragmentById(R.id.lastPageFragment).getView().getVisibility());
        assertEquals("the next open starts over", 0, comic.currentPageIndex);

        // Going back from the end screen asks the page for the previous page and restores the
        // reader.
        activity.findViewById(R.id.left_edge).performClick();
        assertEquals("javascript:onPrevPage()", loaded(activity));
        assertEquals(View.VISIBLE, readerLayout.getVisibility());
        assertEquals(View.GONE, activity.getSupportFragmentManager().findFragmentById(R.id.lastPageFragment).getView().getVisibility());
    }

    @Test
    public void browsePagesListsThePagesAndTakesThePageToThePickedOne() throws Exception {
        PdfActivity_ activity = openLibraryPdf(new Owned());
        page(activity).setPagesCount(3);
        App.idle();

        shadowOf(activity).clickMenuItem(R.id.action_navigation);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Browse pages lists one "Page n" entry for each page the page counted.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        assertEquals("Page 3", dialog.getListView().getAdapter().getItem(2));
        // Item 1 goes unchanged to navigateToPage and is the second page: label "2", stored index
        // 1.
        shadowOf(dialog).clickOnItem(1);
        App.idle();

        assertEquals("javascript:navigateToPage(1)", loaded(activity));
        assertEquals("2", ((TextView) activity.findViewById(R.id.pageNumberLabel)).getText().toString());
        assertEquals(1, DataContainer.getInstance().selectedComic.currentPageIndex);
    }

    @Test
    public void unpaidTheReaderAsksForThePurchaseWhichThePlayStandInRefuses() throws Exception {
        PdfActivity_ activity = openLibraryPdf(new BillingStandIn());
        // The base billing class reports no pdf_reader purchase, so the purchase dialog shows over
        // the reader.
        assertTrue(purchaseDialogShown());

        shadowOf(activity).clickMenuItem(R.id.action_navigation);
        assertTrue("browsing pages asks too", purchaseDialogShown());

        // Without Buyable's buy intent, the purchase attempt ends in the error toast, and the page
        // stays hidden with no access granted.
        purchaseButton().performClick();
        App.idle();
        assertEquals(activity.getString(R.string.inapp_error_purchase), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.comicWebview).getVisibility());
        assertFalse(DataContainer.getInstance().user.hasAccessToPdf);
    }

    @Test
    public void buyingThePdfReaderShowsThePage() throws Exception {
        PdfActivity_ activity = openLibraryPdf(new Buyable());
        purchaseButton().performClick();
        // The purchase screen is started for a result from the pending intent, and its action
        // names the SKU.
        Intent buy = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("buy pdf_reader", buy.getAction());

        // A successful result carries purchase data whose productId is pdf_reader, which grants
        // access and shows the page.
        shadowOf(activity).receiveResult(buy, PdfActivity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"pdf_reader\"}"));
        App.idle();
        assertTrue(DataContainer.getInstance().user.hasAccessToPdf);
        assertEquals(activity.getString(R.string.inapp_pdf_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.comicWebview).getVisibility());
    }

    /**
     * Opens a PDF that another app sends (a VIEW intent), as the system starts the reader, with its
     * background work on another thread as on the phone.
     */
    private PdfActivity_ openSentPdf(File pdf) throws Exception {
        return openSentPdf(Uri.fromFile(pdf));
    }

    private PdfActivity_ openSentPdf(Uri uri) throws Exception {
        // A single-thread executor replaces the direct one that Ui.main sets, so the activity's
        // background work runs off the test thread.
        ExecutorService background = Executors.newSingleThreadExecutor();
        BackgroundExecutor.setExecutor(background);
        PdfActivity_ activity = Robolectric.buildActivity(PdfActivity_.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        // shutdown lets queued tasks finish. Waiting up to 10 seconds makes sure the copy and the
        // library work are done, and App.idle then runs what they posted to the main thread.
        background.shutdown();
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
        App.idle();
        return activity;
    }

    @Test
    public void aSentPdfIsCopiedAddedToTheLibraryAndOpenedBehindThePurchaseDialog() throws Exception {
        PdfActivity_ activity = openSentPdf(Fixtures.pdf("Download", "Saga 2.pdf", 2));

        // The sent file is copied into the cache with its space turned to an underscore, and the
        // comic points at the copy.
        File copy = new File(activity.getCacheDir(), "Saga_2.pdf");
        assertTrue(copy.length() > 0);
        Comic comic = DataContainer.getInstance().selectedComic;
        assertEquals(copy.getPath(), comic.filePath);
        assertTrue(DataContainer.getInstance().user.listComics.contains(comic));
        assertEquals(PAGE + Uri.encode(copy.getPath()), loaded(activity));
        // The purchase dialog shows, yet the reader stays open behind it.
        assertTrue(purchaseDialogShown());
        assertFalse("the reader stays open", activity.isFinishing());

        page(activity).setPagesCount(2);
        App.idle();
        assertEquals("Saga 2", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void aSentPdfWhoseAddressEndsWithoutAnExtensionIsCopiedIntoTheCache() throws Exception {
        Uri uri = Uri.parse("content://com.other.files/document/42");
        // The shadow content resolver serves the fixture's bytes for a content URI whose path has
        // no file extension.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new FileInputStream(Fixtures.pdf("Download", "Saga 2.pdf", 2)));
        PdfActivity_ activity = openSentPdf(uri);

        assertFalse(activity.isFinishing());
        File copy = new File(DataContainer.getInstance().selectedComic.filePath);
        // The copy still goes into the cache directory.
        assertEquals(activity.getCacheDir(), copy.getParentFile());
        assertTrue(copy.length() > 0);
        assertEquals(PAGE + Uri.encode(copy.getPath()), loaded(activity));
    }

    @Test
    public void aSentPdfAlreadyInTheLibraryOpensThatComicAndItsPurchaseIsRestored() throws Exception {
        Billing.install(RuntimeEnvironment.getApplication(), new Owned());
        File pdf = Fixtures.pdf("Comics", "Saga 2.pdf", 2);
        // The data container is set up before the comic is added. The sent file's path then
        // matches a comic already in the library, and the page loads that original path.
        DataContainer.getInstance().init(RuntimeEnvironment.getApplication());
        Comic comic = new Comic();
        comic.filePath = pdf.getPath();
        comic.name = "Saga 2";
        DataContainer.getInstance().user.listComics.add(comic);
        PdfActivity_ activity = openSentPdf(pdf);

        assertEquals(comic, DataContainer.getInstance().selectedComic);
        assertEquals(PAGE + Uri.encode(pdf.getPath()), loaded(activity));
        // Owned was installed before the reader started, so the reader's own purchase query grants
        // access.
        assertTrue("bought before: the reader's own query finds it", DataContainer.getInstance().user.hasAccessToPdf);

        page(activity).setPagesCount(2);
        App.idle();
        assertEquals("Saga 2", activity.getSupportActionBar().getTitle());
        assertFalse("the progress dialog closes", ShadowDialog.getLatestDialog().isShowing());
    }
}
