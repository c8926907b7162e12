/*
 * Shows PDF comics in a web view that runs a bundled JavaScript viewer from the app assets,
 * passing the file path as a query parameter. The page reports back through the PdfWebAppInterface
 * bridge named "Android" (page count, page changes, base64 covers), and the activity drives
 * navigation by loading javascript: URLs. The comic comes either from the launching intent's data
 * URI, which is copied into the cache and matched to or added to the library, or from the shared
 * DataContainer selection. Reading is gated by the "pdf_reader" purchase: a billing service is
 * bound at startup and queried, and a non-cancelable dialog offers the purchase when access is
 * missing.
 */
package com.jalnotor.acr.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.api.parse.ParseHelper;
import com.jalnotor.acr.android.comics.ComicsManager;
import com.jalnotor.acr.android.interfaces.ISwipeListener;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.FileUtils;
import com.jalnotor.acr.android.tools.FontManager;
import com.jalnotor.acr.android.tools.Strings;
import com.jalnotor.acr.android.tools.UIHelper;
import com.jalnotor.acr.android.ui.SwipingWebView;
import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.activity_pdf)
@OptionsMenu(R.menu.activity_pdf)
public class PdfActivity extends ReaderActivity implements ISwipeListener {

    /**
     * openComicFile appends the encoded comic path after "file=", so the viewer page receives it
     * as a single query value.
     */
    private static final String PDF_FILE_PATH = "file:///android_asset/pdf/index.html?file=";
    private static final String COVERS_FOLDER = "Covers";

    private IInAppBillingService inAppService;

    @ViewById
    SwipingWebView comicWebview;

    private Comic selectedComic;
    /**
     * Set only by the viewer's page-count callback and 0 until then, so browsePages shows an empty
     * list before the PDF has opened.
     */
    int comicPagesCount;

    @AfterViews
    void bindData() {
        WebSettings webSettings = comicWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        comicWebview.setInitialScale(99);

        WebChromeClient client = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Viewer console output is copied to the log under the tag "ACR".
                Log.d("ACR", "console: "+consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        };
        comicWebview.setWebChromeClient(client);
        // Script in the page reaches PdfWebAppInterface under the global name "Android", which is
        // the only path by which page count, page changes and covers come back.
        comicWebview.addJavascriptInterface(new PdfWebAppInterface(this), "Android");
        comicWebview.setSwipeListener(this);

        selectedComic = DataContainer.getInstance().selectedComic;

        try {
            // Binding is asynchronous: inAppService stays null until onServiceConnected, which
            // then queries purchases. A bind failure is only logged.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, serviceConn, BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Intent data (a file opened from outside) takes precedence over the stored selection.
        // DataContainer is initialised first if needed, because loadFromIntent reads the user's
        // comic list from it.
        if (getIntent().getData() != null) {
            if (!DataContainer.getInstance().isInit)
                DataContainer.getInstance().init(getApplicationContext());

            loadFromIntent();

            // loadFromIntent runs in the background, so this access check and its dialog can
            // happen while the file is still being copied.
            if (!DataContainer.getInstance().canAccessPdfReading(this))
                displayPdfDialog();

        }
        else if (DataContainer.getInstance().selectedComic != null) {
            selectedComic = DataContainer.getInstance().selectedComic;
            String pdfPath = DataContainer.getInstance().selectedComic.filePath;
            openComicFile(pdfPath);

            if (!DataContainer.getInstance().canAccessPdfReading(this))
                displayPdfDialog();
        }
        else finish();
    }

    /**
     * Keeps inAppService in step with the billing connection and rechecks ownership each time it
     * connects.
     */
    ServiceConnection serviceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            inAppService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            inAppService = IInAppBillingService.Stub.asInterface(service);
            queryPurchases();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with request code 2002 that carries data is treated as a
        // purchase. Every result still reaches the superclass.
        if (resultCode == RESULT_OK && requestCode == 2002 && data != null)
            handleInAppPurchase(data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning to the activity with neither a selected comic nor intent data closes it.
        if (DataContainer.getInstance().selectedComic == null && getIntent().getData() == null)
            finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // unbindService throws if the bind never registered; the exception is caught and
            // logged so destruction continues.
            unbindService(serviceConn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_use_as_cover) {
            // Using a page as cover also needs PDF access. Without it the purchase dialog is shown
            // and the menu item is consumed.
            if (!DataContainer.getInstance().canAccessPdfReading(this)) {
                displayPdfDialog();
                return true;
            }

            askForNewCover();
        }

        return super.onOptionsItemSelected(item);
    }

    @UiThread
    protected void openComicFile(String comicPath) {
        // Uri.encode escapes every reserved character, slashes included. For example, "/sdcard/a
        // b.pdf" becomes "%2Fsdcard%2Fa%20b.pdf", which stays one query value.
        String pdfUri = Uri.encode(cleanPath(comicPath));
        comicWebview.loadUrl(PDF_FILE_PATH + pdfUri);
        // The dialog stays up until onComicOpened hides it. Cancelling it resets the comic and
        // closes the activity.
        showProgressDialog();
    }

    @Override
    public void browsePages() {
        if (!DataContainer.getInstance().canAccessPdfReading(this)) {
            displayPdfDialog();
        }
        else {
            // Labels are 1-based while the dialog position is 0-based. With 3 pages the items end
            // in 1, 2 and 3, and which runs 0 to 2.
            String[] pagesList = new String[comicPagesCount];
            StringBuilder stringBuilder = new StringBuilder();

            for (int i = 0; i < comicPagesCount; i++) {
                stringBuilder.append(getString(R.string.page_)).append(i + 1);
                pagesList[i] = stringBuilder.toString();
                stringBuilder.setLength(0);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.browse_pages)
                    .setItems(pagesList, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            selectComicPage(which);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Go to a comic page user selected
     *
     * @param selectedPosition Position selected by the user in the dialog
     */
    private void selectComicPage(int selectedPosition) {
        // The viewer receives the 0-based position. onPageChanged receives the 1-based number, so
        // the stored index is updated at once instead of waiting for the viewer.
        comicWebview.loadUrl("javascript:navigateToPage(" + selectedPosition + ")");
        onPageChanged(selectedPosition + 1);
    }

    /**
     * Method called when a comic was opened successfully.
     */
    @UiThread
    public void onComicOpened(int totalPages) {
        // On this early return neither the page count is stored nor the progress dialog hidden.
        if (selectedComic == null || getSupportActionBar() == null)
            return;

        getSupportActionBar().setTitle(selectedComic.name);
        comicPagesCount = totalPages;

        goFullScreen();
        hideProgressDialog();

        // A cover is requested from the viewer only when the selected comic has none. The image
        // arrives later through setCoverImageInBase64.
        if (DataContainer.getInstance().selectedComic != null)
            if (Strings.isNullOrEmpty(DataContainer.getInstance().selectedComic.coverPath))
                comicWebview.loadUrl("javascript:getComicCover()");

        // Update the last read comic
        if (DataContainer.getInstance().user.lastReadComic != selectedComic) {
            DataContainer.getInstance().user.lastReadComic = selectedComic;
            DataContainer.getInstance().user.lastReadComicUpdate = System.currentTimeMillis();
        }
    }

    /**
     * Method called when a new page is read.
     *
     * @param pageNumber Index of the page, from 1 to X
     */
    @UiThread
    public void onPageChanged(int pageNumber) {
        // Converts the 1-based number to the stored 0-based index: page 5 gives index 4.
        currentPageIndex = pageNumber - 1;
        displayPageNumber();

        // The index equals the page count only one step past the final page. With 10 pages, a
        // reported page 11 gives index 10 and shows the last-page screen. Any other page is saved
        // on the comic and, with a user present, counted as read.
        if (currentPageIndex == comicPagesCount && currentPageIndex > 0)
            displayLastPage();
        else {
            if (DataContainer.getInstance().selectedComic != null) {
                DataContainer.getInstance().selectedComic.currentPageIndex = currentPageIndex;

                if (DataContainer.getInstance().user != null)
                    ParseHelper.incrementPagesReadCount();
            }
        }
    }

    @Background
    protected void loadFromIntent() {
        InputStream archiveStream = null;

        try {
            lockCurrentOrientation();
            Uri archiveUri = getIntent().getData();
            currentPageIndex = 0;
            showProgressDialog();
            archiveStream = getContentResolver().openInputStream(archiveUri);

            // We get the extension, after the last '.' of the last segment (all of it without a '.')
            String[] splittedFilePath = archiveUri.toString().substring(archiveUri.toString().lastIndexOf('/') + 1).split("\\.");
            String extension = splittedFilePath[splittedFilePath.length - 1];

            // We get the comic name
            String comicName = ComicsManager.getComicNameFromPath(archiveUri.toString());

            // If the comic is already in the app
            if (ComicsManager.isComicAlreadyExists(comicName)) {
                Comic currentComic = ComicsManager.getComicFromLibraryFromName(comicName);

                if (currentComic != null) {
                    DataContainer.getInstance().selectedComic = currentComic;
                    selectedComic = currentComic;
                    archiveStream.close();
                    hideProgressDialog();
                    openComicFile(currentComic.filePath);
                    return;
                }
            }

            // The cache file is named from the cleaned comic name plus the extension, so importing
            // the same name and type again lands on the same path.
            final String destination = getCacheDir() + File.separator + ComicsManager.cleanName(comicName) + "." + extension;

            // If this is a new element
            File archiveFile = new File(destination);
            if (!archiveFile.exists()) {
                FileUtils.copy(archiveStream, archiveFile);
                Log.d("ACR", "Comic moved to " + destination);

                createComicFromFile(destination);
            }
            else {
                // An earlier selection must not stand in for this file
                DataContainer.getInstance().selectedComic = null;
                // Matches an existing library entry by its file path. If none matches, a new entry
                // is created for the cached file.
                for (Comic c : DataContainer.getInstance().user.listComics) {
                    if (c.filePath.equals(destination))
                        DataContainer.getInstance().selectedComic = c;
                }

                if (DataContainer.getInstance().selectedComic == null)
                    createComicFromFile(destination);
            }

            // Picks up whatever selection DataContainer now holds after the match or creation.
            selectedComic = DataContainer.getInstance().selectedComic;

            hideProgressDialog();
            archiveStream.close();

            openComicFile(destination);
        }
        catch (Exception e) {
            // On any failure the stream is closed, a message is shown and the activity closes.
            e.printStackTrace();
            FileUtils.closeQuietly(archiveStream);
            toastInUiThread(getString(R.string.cannot_open_comic));
            finish();
        }
    }

    /**
     * Ask the PDF viewer to send the current page as the new cover of the comic
     */
    private void askForNewCover() {
        comicWebview.loadUrl("javascript:getComicCover()");
    }

    /**
     * Save the cover image in the application cache
     * @param byteArray Byte array encoded as base64
     */
    @Background
    protected void saveCoverInbackground(byte[] byteArray) {
        FileOutputStream outputStream = null;

        try {
            // Decode the picture from base64 and convert it to a bitmap
            byteArray = Base64.decode(byteArray, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

            // Store the path to save
            final String coversFolderPath = getCacheDir()
                    + File.separator
                    + COVERS_FOLDER;
            // Builds the file name from the comic name with spaces turned into underscores and
            // dots removed: "My Comic.v1" gives "My_Comicv1.jpg".
            final String coverImagePath = coversFolderPath
                    + File.separator
                    + selectedComic.name.replace(" ", "_").replace(".", "")
                    + ".jpg";
            // We create the directories
            File covers = new File(coversFolderPath);
            covers.mkdirs();
            File coverFile = new File(coverImagePath);
            coverFile.createNewFile();

            // We check if the change has already been made
            boolean change = !Strings.isNullOrEmpty(DataContainer.getInstance().selectedComic.coverPath);

            // Save the image in the output stream
            outputStream = new FileOutputStream(coverFile);
            // Writes JPEG at quality 80 on the 0–100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);

            // We set the cover as saved
            DataContainer.getInstance().selectedComic.coverPath = "file://" + coverFile.getAbsolutePath();
            saveLibraryInBackground();

            if (change)
                toastInUiThread(getString(R.string.success_use_page_as_cover));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The stream is closed whether or not writing succeeded.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void previousPageClick(View v) {
        if (DataContainer.getInstance().selectedComic != null) {
            comicWebview.loadUrl("javascript:onPrevPage()");

            // Only going back leaves the last-page screen; moving forward does not hide it.
            if (isOnLastPage)
                hideLastPage();

            goFullScreen();
        }
    }

    @Override
    public void nextPageClick(View v) {
        if (DataContainer.getInstance().selectedComic != null) {
            comicWebview.loadUrl("javascript:onNextPage()");
            goFullScreen();
        }
    }

    @Click(R.id.comicWebview)
    void onComicWebviewClick() {
        goFullScreen();
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) { }

    @Override
    public void onLeftToRightSwipe() {
        // A left-to-right swipe maps to the previous page and a right-to-left swipe to the next.
        previousPageClick(null);
    }

    @Override
    public void onRightToLeftSwipe() {
        nextPageClick(null);
    }

    private String cleanPath(String pdfPath) {
        // Removes one fixed content-URI prefix and keeps the rest as the path. Other paths are
        // returned unchanged.
        return pdfPath.replace("content://nextapp.fx.FileProvider", "");

    }

    @Override
    public void onZoomLevelChanged(ImageView imageView, float zoomLevel, float top) { }

    @Override
    public void onTopAndBottomEdgeTapped() {}

    @Override
    public void onMiddleViewTap(View v) { }

    @UiThread
    protected void showProgressDialog() {
        // Nothing is shown while the activity is finishing. An open dialog is dismissed first, so
        // at most one is kept in progressDialog.
        if (isFinishing())
            return;

        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            progressDialog = new ProgressDialog(this);

            progressDialog.setTitle(getString(R.string.loading_title));
            progressDialog.setMessage(getString(R.string.loading_message));
            progressDialog.show();

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        // Cancelling while loading resets the comic state before closing. A
                        // failure here is only logged.
                        reinitComicAfterFailedLoading();
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleInAppPurchase(Intent data) {
        // Reads productId from the purchase JSON. Only "pdf_reader" grants access; data that
        // cannot be parsed shows an error toast.
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String identifier;

        try {
            identifier = new JSONObject(purchaseData).getString("productId");

            if (identifier.equals("pdf_reader")) {
                DataContainer.getInstance().user.hasAccessToPdf = true;
                saveLibraryInBackground();

                UIHelper.toast(this, getString(R.string.inapp_pdf_success));
                // Brings back the web view that startPdfPurchase hid.
                comicWebview.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            UIHelper.toast(this, getString(R.string.inapp_error_purchase));
        }
    }

    @Background
    protected void queryPurchases() {
        Bundle ownedItems;
        try {
            // Uses billing API version 3 for "inapp" items with no continuation token. Access is
            // only ever granted here, never revoked, and a response code of 0 means success.
            ownedItems = inAppService.getPurchases(3, getPackageName(), "inapp", null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0
                    && ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains("pdf_reader")
                    && !DataContainer.getInstance().user.hasAccessToPdf) {
                DataContainer.getInstance().user.hasAccessToPdf = true;
                saveLibraryInBackground();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void displayPdfDialog() {
        // The dialog cannot be cancelled or dismissed by touching outside it; its purchase button
        // is the only control that closes it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_pdf, null);

        final TextView dialogTitle = (TextView) view.findViewById(R.id.dialogTitle);
        dialogTitle.setTypeface(FontManager.RobotoLight);

        final AlertDialog alertDialog = builder.create();

        view.findViewById(R.id.getPdfButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPdfPurchase();
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void startPdfPurchase() {
        buyItem("pdf_reader", inAppService);
        // The comic stays hidden while the purchase flow runs and is shown again only on a
        // successful purchase.
        comicWebview.setVisibility(View.GONE);
    }

    public class PdfWebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        PdfWebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void setPagesCount(int totalPages) {
            onComicOpened(totalPages);
        }

        @JavascriptInterface
        public void setCurrentPageIndex(int pageNumber) {
            onPageChanged(pageNumber);
        }

        @JavascriptInterface
        public void setCoverImageInBase64(String base64Image) {
            // The string's bytes are passed on still base64-encoded; saveCoverInbackground decodes
            // them.
            byte[] byteArray = base64Image.getBytes();
            saveCoverInbackground(byteArray);
        }

    }
}
