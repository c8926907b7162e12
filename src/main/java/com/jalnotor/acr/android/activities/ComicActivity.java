/*
 * Opens a comic for reading and shows its pages in a ViewPager through ComicPagerAdapter. The
 * comic comes either from an incoming intent URI, which is copied into the cache directory, or
 * from the comic already held in DataContainer.getInstance().selectedComic. The archive is
 * extracted on a background thread, and Unzipper or Unrarrer report back through
 * onLoadingProgressEvent, which opens the reader early once a threshold of pages exists and
 * refreshes the adapter as more pages arrive. The shared selectedComic is rechecked for null in
 * many places because the loading code here can clear or replace it. When a Chromecast session is
 * connected, page changes and zoom changes are mirrored to the receiver as JSON data messages.
 */
package com.jalnotor.acr.android.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotor.acr.android.AcrApplication;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.adapters.ComicPagerAdapter;
import com.jalnotor.acr.android.adapters.NavigationAdapter;
import com.jalnotor.acr.android.api.cast.CastHelper;
import com.jalnotor.acr.android.api.parse.ParseHelper;
import com.jalnotor.acr.android.comics.ComicsManager;
import com.jalnotor.acr.android.comics.Unrarrer;
import com.jalnotor.acr.android.comics.Unzipper;
import com.jalnotor.acr.android.events.OttoBus;
import com.jalnotor.acr.android.events.OttoBus_;
import com.jalnotor.acr.android.events.ZoomChangedEvent;
import com.jalnotor.acr.android.interfaces.IFlingListener;
import com.jalnotor.acr.android.interfaces.IProgressListener;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.FileUtils;
import com.jalnotor.acr.android.tools.FontManager;
import com.jalnotor.acr.android.tools.NetworkHelper;
import com.jalnotor.acr.android.tools.RandomExtension;
import com.jalnotor.acr.android.tools.Strings;
import com.jalnotor.acr.android.tools.UIHelper;
import com.jalnotor.acr.android.ui.ZoomableImageView;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.libraries.cast.companionlibrary.cast.DataCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.DataCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.DataCastConsumerImpl;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import uk.co.senab.photoview.PhotoViewAttacher;

@EActivity(R.layout.activity_comic)
public class ComicActivity extends ReaderActivity implements IFlingListener, PhotoViewAttacher.OnMiddleViewTapListener, IProgressListener {

    /**
     * Number of extracted pages at which progressive opening starts on phones, and below which
     * loadPages opens the reader itself at the end of extraction.
     */
    public static final int PROGRESS_TRESHOLD_READING = 24;
    /**
     * Tablet value of the same threshold, picked by getReadingTreshold.
     */
    private static final int PROGRESS_TRESHOLD_READING_TABLET = 12;

    /**
     * Injected bus bean. Registration, unregistration and posting in this class go through
     * OttoBus_.getInstance_(this).
     */
    @Bean
    OttoBus bus;

    /**
     * Cover overlay shown above the pager. It is hidden when the progress dialog appears and when
     * the pages are shown, and displayCoverForLollipop fades it out.
     */
    @ViewById
    ImageView pageCoverImage;
    private boolean hasAlreadyRetryLoadingOnIOError = false;
    private NavigationAdapter navigationAdapter;
    /**
     * Picasso holds its Target only weakly, so this field keeps the current target reachable until
     * its callback fires. loadThumbnail and displayCoverForLollipop share it, and each new load
     * replaces the earlier reference.
     */
    private Target sharePageTarget;
    /**
     * Null when CastHelper returns no manager, so every cast call below checks it first.
     */
    private DataCastManager mDataCastManager;
    /**
     * Null until onComicOpened builds it. loadPages treats null as a sign that the reader was
     * never opened during extraction.
     */
    private ComicPagerAdapter comicPagerAdapter;
    /**
     * Kept so that onDestroy can detach exactly this consumer from the shared cast manager.
     */
    private DataCastConsumer mCastConsumer;
    /**
     * Extra text for the progress dialog. It is picked at random once per activity instance and
     * then reused on every later progress update.
     */
    private String loadingMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and paired with the unregistration in onPause, so events
        // reach the activity only while it is in the foreground.
        OttoBus_.getInstance_(this).registerToBus(this);
        this.mDataCastManager = CastHelper.getDataCastManager(this);

        // With neither a comic in memory nor a URI in the intent there is nothing to display, so
        // the activity closes.
        if ((DataContainer.getInstance().selectedComic == null)
                && (getIntent().getData() == null)) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        OttoBus_.getInstance_(this).unregisterFromBus(this);

        // Each pause hands the selected comic to ParseHelper. Its currentPageIndex is kept up to
        // date by onComicPageSelected.
        if (DataContainer.getInstance().selectedComic != null) {
            ParseHelper.updateParseComic(DataContainer.getInstance().selectedComic);
        }
    }

    /**
     * Runs once the views are injected. It attaches the cast consumer, then chooses the source:
     * the intent URI first, then an in-memory comic, and otherwise it closes. Finally it wires
     * page selection to onComicPageSelected.
     */
    @AfterViews
    void bindData() {
        // Cast setup failures are only logged, so reading still works without a cast session.
        try {
            this.mDataCastManager = CastHelper.getDataCastManager(this);

            if (mDataCastManager != null) {
                mCastConsumer = new DataCastConsumerImpl() {
                    @Override
                    public void onApplicationConnected(ApplicationMetadata appMetadata, String applicationStatus, String sessionId, boolean wasLaunched) {
                        super.onApplicationConnected(appMetadata, applicationStatus, sessionId, wasLaunched);
                        Log.d("ACR", "Connected to Chromecast");
                        // As soon as a receiver connects it gets the page currently being read.
                        displayCurrentPageOnChromeCast();
                    }

                    @Override
                    public boolean onApplicationConnectionFailed(int errorCode) {
                        Log.d("ACR", "onApplicationConnectionFailed: " + errorCode);
                        return super.onApplicationConnectionFailed(errorCode);
                    }

                    @Override
                    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
                        super.onMessageReceived(castDevice, namespace, message);
                        Log.d("ACR", "Message received: " + message);
                    }
                };
                mDataCastManager.addDataCastConsumer(mCastConsumer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (getIntent().getData() != null) {
            // A comic opened straight from a URI may reach here before the shared container is
            // initialised, so it is initialised on demand.
            if (!DataContainer.getInstance().isInit) {
                DataContainer.getInstance().init(getApplicationContext());
            }

            // Background method: the generated subclass returns at once, and the pager listener
            // below is attached while the copy runs.
            loadFromIntent();
        } else if (DataContainer.getInstance().selectedComic == null) {
            Log.d("ACR", "Selected comic is null in memory");
            finish();
        } else {
            // Passing true asks onComicOpened to re-extract when the cover path is empty or the
            // comic is not fully loaded, even if pages are listed.
            onComicOpened(DataContainer.getInstance().selectedComic, true);
        }


            // Every page change, whether swiped or set through setCurrentItem, funnels into
            // onComicPageSelected.
            comicPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    onComicPageSelected(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
    }

    @UiThread
    protected void onComicOpened(Comic selectedComic, boolean forceCheckPagesCount) {
        if (selectedComic != null) {
            getSupportActionBar().setTitle(selectedComic.name);
            updateAdapterIfNeeded();

            // Extract again when there are no pages, or, if forced, when there is no cover or the
            // comic is not fully loaded.
            if ((selectedComic.listPages.size() < 1) || (forceCheckPagesCount && (Strings.isNullOrEmpty(selectedComic.coverPath) ||
                    !selectedComic.isFullyLoaded()))) {
                loadPages();
            } else {
                String firstPagePath = selectedComic.getComicPagePath(0).replace("file://", "");
                boolean firstPageExists = new File(firstPagePath).exists();

                Log.d("ACR", "First page : " + firstPageExists + "/" + firstPagePath);

                if (!firstPageExists) {
                    loadPages();
                } else {
                    currentPageIndex = selectedComic.currentPageIndex;

                    // This is a reference comparison, so the last-read timestamp changes only when
                    // a different Comic object is opened, not on every reopen of the same one.
                    if (DataContainer.getInstance().user.lastReadComic != selectedComic) {
                        DataContainer.getInstance().user.lastReadComic = selectedComic;
                        DataContainer.getInstance().user.lastReadComicUpdate = System.currentTimeMillis();
                    }

                    if (DataContainer.getInstance().selectedComic == null) {
                        finish();
                    } else {

                        // This backfills a missing page count. A comic reporting 0 real pages with
                        // 30 listed gets setPagesCount(30). A single-page comic is left at 0.
                        if ((DataContainer.getInstance().selectedComic.getRealPagesCount() == 0) &&
                                (selectedComic.listPages.size() > 1)) {
                            DataContainer.getInstance().selectedComic.setPagesCount(selectedComic.listPages.size());
                        }

                        if (canRotateFreely) {
                            unlockForcedOrientation();
                        } else {
                            lockCurrentOrientation();
                        }

                        // A new adapter is built on every open, so the progressive open at the
                        // threshold and the later open from loadPages each replace the pager's
                        // adapter.
                        comicPagerAdapter = new ComicPagerAdapter(this, selectedComic);
                        comicPager.setAdapter(comicPagerAdapter);

                        // Passing false jumps to the saved page without a scroll animation.
                        comicPager.setCurrentItem(currentPageIndex, false);

                        goFullScreen();
                        pageCoverImage.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_comic, menu);

        // The cast route button is added only when a cast manager exists.
        if (mDataCastManager != null) {
            mDataCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each action falls through to the superclass call, so ReaderActivity still sees the
        // selected item.
        if (item.getItemId() == R.id.action_use_as_cover) {
            useAsCover();
        } else if (item.getItemId() == R.id.action_orientation) {
            unlockForcedOrientation();
        } else if (item.getItemId() == R.id.action_lock_orientation) {
            lockCurrentOrientation();
        } else if (item.getItemId() == R.id.action_snapshot) {
            openSnapshot();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // On the end screen there is no page to take a cover from, so the use-as-cover action is
        // removed.
        if ((DataContainer.getInstance().selectedComic != null) && isOnLastPage) {
            menu.removeItem(R.id.action_use_as_cover);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The shared cast manager outlives the reader: its consumer goes with it.
        if (mDataCastManager != null && mCastConsumer != null) {
            mDataCastManager.removeDataCastConsumer(mCastConsumer);
        }

        // Clearing the image cache is best effort, and any failure is only logged.
        try {
            getAcrApplication().clearPicassoCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Background copy of a comic given by URI. A comic already in the library is opened directly.
     * Otherwise the stream is copied into the cache directory and a library entry is reused or
     * created for that path. The stream opened at the start is closed on every path out: early
     * return, rejected path, success and failure.
     */
    @Background
    protected void loadFromIntent() {
        InputStream inputStream = null;

        try {
            lockCurrentOrientation();

            Uri uri = getIntent().getData();
            // A comic opened from a URI starts at page 0 unless a stored comic supplies its own
            // index later in onComicOpened.
            currentPageIndex = 0;

            showProgressDialog();

            inputStream = getContentResolver().openInputStream(uri);


            // The extension is the text after the last '.' of the URI's last segment, the one the
            // comic name comes from (the whole segment when it has no '.').
            String[] splittedFilePath = uri.toString().substring(uri.toString().lastIndexOf('/') + 1).split("\\.");
            String extension = splittedFilePath[splittedFilePath.length - 1];
            String comicName = ComicsManager.getComicNameFromPath(uri.toString());

            // A match in the library skips the copy entirely. false is passed because a stored
            // entry is taken as it stands.
            if (ComicsManager.isComicAlreadyExists(comicName)) {
                Comic loadedComic = ComicsManager.getComicFromLibraryFromName(comicName);

                if (loadedComic != null) {
                    DataContainer.getInstance().selectedComic = loadedComic;
                    onComicOpened(DataContainer.getInstance().selectedComic, false);

                    inputStream.close();
                    hideProgressDialog();

                    return;
                }
            }

            // The copy is named after the cleaned comic name plus the URI's extension, for example
            // <cache>/<cleaned name>.cbz. This is the path that loadPages later checks for .zip,
            // .cbz, .rar or .cbr.
            String newFilePath = getCacheDir() + File.separator + ComicsManager.cleanName(comicName) + "." + extension;
            File destinationFile = new File(newFilePath);

            String cacheDirPath = getCacheDir().getCanonicalPath();
            // The canonical path must lie inside the cache directory. The comic name comes from
            // the incoming URI and could contain separators or "..", so this check keeps the copy
            // under the cache. The trailing separator stops a sibling folder that shares the
            // prefix, such as "cache2", from passing.
            if (!destinationFile.getCanonicalPath().startsWith(cacheDirPath + File.separator)) {
                inputStream.close();
                throw new IOException("Destination outside of cache directory: " + newFilePath);
            }

            // When the file is already cached, the library entry with the same path is reused. A
            // new entry is built if none matched: an earlier selection does not stand in for it.
            if (!destinationFile.exists()) {
                FileUtils.copy(inputStream, destinationFile);

                createComicFromFile(newFilePath);
            } else {
                // The selection is cleared before the search. If several entries share the path,
                // the last match wins.
                DataContainer.getInstance().selectedComic = null;
                for (Comic comic : DataContainer.getInstance().user.listComics) {
                    if (comic.filePath.equals(newFilePath)) {
                        DataContainer.getInstance().selectedComic = comic;
                    }
                }

                if (DataContainer.getInstance().selectedComic == null) {
                    createComicFromFile(newFilePath);
                }
            }

            // The dialog is closed before the pages are shown. onComicOpened may start extraction,
            // which opens its own dialog.
            hideProgressDialog();
            onComicOpened(DataContainer.getInstance().selectedComic, false);

            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            FileUtils.closeQuietly(inputStream);
            toastInUiThread(getString(R.string.cannot_open_comic));
            finish();
        }
    }

    @Background
    public void loadPages() {
        lockCurrentOrientation();

        showProgressDialog();

        if (DataContainer.getInstance().selectedComic == null) {
            finish();
        } else {
            String path = DataContainer.getInstance().selectedComic.filePath;
            // Types are matched with contains, not by suffix, and zip is tested first. A path
            // containing both ".zip" and ".cbr" is unzipped. A path with none of the four markers
            // skips extraction and goes straight to the page check.
            if ((path != null) && (path.contains(".zip") || path.contains(".cbz"))) {
                try {
                    Unzipper.unzip(this, path, DataContainer.getInstance().selectedComic.name, this);
                } catch (Exception e) {
                    e.printStackTrace();
                    toastInUiThread(getString(R.string.error_opening_comic));

                    hideProgressDialog();
                    finish();

                    return;
                }
            } else if ((path != null) && (path.contains(".rar") || path.contains(".cbr"))) {
                try {
                    Unrarrer.unrar(this, path, DataContainer.getInstance().selectedComic.name, this);
                } catch (Exception e) {
                    // The error toast appears only while a comic is still selected. Dialog cleanup
                    // and finish happen either way.
                    if (DataContainer.getInstance().selectedComic != null) {
                        toastInUiThread(getString(R.string.error_opening_comic));
                        e.printStackTrace();
                    }

                    hideProgressDialog();
                    finish();

                    return;
                }
            }
            hideProgressDialog();
            displayProgressBar(false);

            try {
                // A cover is generated only when the comic opens at page 0, has no cover path and
                // has at least one page. The page-derived path is resized into a thumbnail half a
                // second later.
                if (path != null && (currentPageIndex == 0) && (DataContainer.getInstance().selectedComic != null) &&
                        (Strings.isNullOrEmpty(DataContainer.getInstance().selectedComic.coverPath) &&
                                (DataContainer.getInstance().selectedComic.listPages.size() > 0))) {
                    DataContainer.getInstance().selectedComic.coverPath = DataContainer.getInstance().selectedComic.determineCoverPath();

                    Timer timer = new Timer();
                    // TimerTask runs on a timer thread. loadThumbnail is @UiThread, so the
                    // generated subclass posts it to the main thread.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            loadThumbnail();
                        }
                    }, 500);
                }

                // If selectedComic became null during extraction, this dereference throws, and the
                // catch below reports an error and finishes.
                if (DataContainer.getInstance().selectedComic.listPages.size() > 0) {
                    DataContainer.getInstance().selectedComic.isLoaded = true;
                    DataContainer.getInstance().saveComicsLib();
                    // The pages extracted after the last progress event join the open pager.
                    updateAdapterIfNeeded();

                    // The reader opens here when progressive opening never happened, because the
                    // adapter is still null, or when the comic has fewer pages than the threshold.
                    // For example, a 10-page comic on a phone never reaches 24 progress events and
                    // opens here. A 40-page comic opened at 24 only gets the adapter refresh
                    // above.
                    if ((comicPagerAdapter == null) || (DataContainer.getInstance().selectedComic != null &&
                            DataContainer.getInstance().selectedComic.listPages.size() < getReadingTreshold())) {
                        onComicOpened(DataContainer.getInstance().selectedComic, false);
                        displayProgressBar(false);
                    }
                } else {
                    toastInUiThread(getString(R.string.error_opening_comic));
                    Log.e("ACR", "Error at unrar or no pages in comic");
                    hideProgressDialog();
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                toastInUiThread(getString(R.string.error_opening_comic));
                hideProgressDialog();
                finish();
            }
        }

    }

    /**
     * Returns 12 on tablets and 24 on other devices.
     */
    private int getReadingTreshold() {
        return UIHelper.isTablet(this) ? PROGRESS_TRESHOLD_READING_TABLET : PROGRESS_TRESHOLD_READING;
    }

    @UiThread
    protected void loadThumbnail() {
        try {
            Point screenSize = UIHelper.getScreenDimensions(this);
            int width = (int) (((screenSize.x / 3) * 1.25));
            int height = (width * 16) / 9;

            if (DataContainer.getInstance().selectedComic != null) {
                String coverPath = DataContainer.getInstance().selectedComic.coverPath;

                if (!coverPath.contains("file://")) {
                    coverPath = "file://" + coverPath;
                }

                sharePageTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap loadedImage, Picasso.LoadedFrom from) {
                        if (DataContainer.getInstance().selectedComic != null) {
                            try {
                                String thumbFilePath = saveComicThumb(DataContainer.getInstance().selectedComic, loadedImage);

                                if (!thumbFilePath.contains("file://")) {
                                    thumbFilePath = "file://" + thumbFilePath;
                                }

                                if (thumbFilePath != null) {
                                    DataContainer.getInstance().selectedComic.coverPath = thumbFilePath;

                                    saveLibraryInBackground();

                                    // The success toast appears only for a cover the user asked
                                    // for through useAsCover, and the flag is reset so later
                                    // automatic thumbnails stay silent.
                                    if (isGeneratingCoverFromPage) {
                                        UIHelper.toast(ComicActivity.this, getString(R.string.success_use_page_as_cover));
                                        isGeneratingCoverFromPage = false;
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("ACR", "Unable to create a cover thumb");
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        // On failure the library is still saved, keeping whatever coverPath was
                        // set before the load.
                        saveLibraryInBackground();
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };

                Picasso.with(this).load(coverPath).resize(width, height).into(sharePageTarget);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UiThread
    public void onComicPageSelected(int position) {
        if (DataContainer.getInstance().selectedComic == null) {
            UIHelper.toast(getApplicationContext(), getString(R.string.comic_error_no_pages));

            finish();
        } else if ((position == comicPager.getCurrentItem()) && (DataContainer.getInstance().selectedComic.listPages.size() == 0)) {
            loadPages();
        } else {
            supportInvalidateOptionsMenu();

            // For example, with an adapter count of 30, selecting position 29 shows the end screen
            // instead of updating the page index.
            if ((position + 1) >= comicPagerAdapter.getCount()) {
                //Last Page
                displayLastPage();
            } else {
                currentPageIndex = position;
                // Page views are found by the tag "Page" plus the position, and a page not yet
                // inflated returns null and is skipped.
                ZoomableImageView imageView = (ZoomableImageView) comicPager.findViewWithTag("Page" + position);

                if ((imageView != null) && (imageView.getDrawable() != null)) {
                    comicPagerAdapter.updateImageViewScale(imageView);
                }

                goFullScreen();
                displayPageNumber();
                comicPagerAdapter.setCurrentPageStatusBarColor(currentPageIndex);

                if (DataContainer.getInstance().selectedComic != null) {
                    // Storing the index on the shared comic lets onPause sync it and lets the next
                    // onComicOpened resume there.
                    DataContainer.getInstance().selectedComic.currentPageIndex = currentPageIndex;

                    if (DataContainer.getInstance().user != null) {
                        ParseHelper.incrementPagesReadCount();
                    }
                }

                if (CastHelper.isChromeCastConnected(this)) {
                    displayCurrentPageOnChromeCast();
                }
            }
        }
    }


    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        // Below KitKat, a vertical fling faster than MIN_GESTURE_VELOCITY in either direction
        // brings the action bar back, but only in portrait.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) && (velocityY < -MIN_GESTURE_VELOCITY || velocityY > MIN_GESTURE_VELOCITY)) {
            if (!UIHelper.isInLandscape(this)) {
                getSupportActionBar().show();
            }
        }
    }

    @Override
    public void onZoomLevelChanged(ImageView imageView, float zoomLevel, float top) {
        try {
            OttoBus_.getInstance_(this).postToBus(new ZoomChangedEvent(imageView.getTag().toString(), zoomLevel));
            comicPagerAdapter.setDefaultScale(zoomLevel);

            if (mDataCastManager != null && mDataCastManager.isConnected()) {
                Log.d("ACR", "Zoom level: " + zoomLevel + "/" + top);

                String data = "{\"type\": \"zoom\", \"level\": \"" + zoomLevel + "\", \"topLevel\": \"" + top + "\" }";

                Log.d("ACR", "Data: " + data);

                mDataCastManager.sendDataMessage(data, CastHelper.NAMESPACE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMiddleViewTap(View view) {
        // A tap in the middle of the page toggles fullscreen.
        if (isFullScreen) {
            exitFullscreenMode();
        } else {
            goFullScreen();
        }
    }

    @Override
    public void nextPageClick(View v) {
        if (DataContainer.getInstance().selectedComic != null) {
            // On any page before the last, the index and the pager advance together, so the index
            // stays in step before onComicPageSelected confirms it.
            if (currentPageIndex < DataContainer.getInstance().selectedComic.listPages.size() - 1) {
                currentPageIndex++;
                comicPager.setCurrentItem(comicPager.getCurrentItem() + 1, true);
            } else {
                // The index goes one past the last page while the end screen shows. That lets
                // previousPageClick detect the end screen with its ">= size - 1" test. The pager
                // moves to the end slot, whose selection shows the end screen.
                currentPageIndex++;
                comicPager.setCurrentItem(comicPager.getCurrentItem() + 1, true);
            }
        }
    }

    @Override
    public void previousPageClick(View v) {
        // The index is not decreased here. onComicPageSelected sets it when the pager lands on a
        // real page.
        if (DataContainer.getInstance().selectedComic != null) {
            if (currentPageIndex > 0) {
                comicPager.setCurrentItem(comicPager.getCurrentItem() - 1, true);

                // With 30 pages, an index of 29 or 30 passes this test, so leaving the last page
                // or the end screen hides the end screen.
                if (currentPageIndex >= DataContainer.getInstance().selectedComic.listPages.size() - 1) {
                    hideLastPage();
                }
            }
        }
    }

    @Override
    public void browsePages() {
        final Comic selectedComic = DataContainer.getInstance().selectedComic;

        if ((selectedComic != null) && !selectedComic.listPages.isEmpty()) {
            // The navigation adapter is built once from the page list at its first use and reused
            // for later dialogs.
            if (navigationAdapter == null) {
                navigationAdapter = new NavigationAdapter(this, selectedComic.baseFilesFolderPath, selectedComic.listPages);
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_browse_comics, null);
            final GridView navigationGridview = (GridView) dialogView.findViewById(R.id.comicNavigationGridview);
            navigationGridview.setAdapter(navigationAdapter);

            navigationGridview.smoothScrollToPosition(currentPageIndex);

            // The label is one-based and capped at the page count. On the end screen of a 30-page
            // comic the index is 30, giving 31, which is capped to 30 and shown as 30/30 with
            // File.separator between the numbers.
            int pageIndex = currentPageIndex;
            pageIndex += 1;

            if (pageIndex > selectedComic.listPages.size()) pageIndex = selectedComic.listPages.size();

            ((TextView) dialogView.findViewById(R.id.comicCurrentPageLabel)).setText(getString(R.string.comic_current_page) + pageIndex + File.separator + selectedComic.listPages.size());
            ((TextView) dialogView.findViewById(R.id.dialogTitle)).setText(selectedComic.name);

            builder.setView(dialogView).setPositiveButton(getString(R.string.close), null);

            final AlertDialog alertDialog = builder.create();

            alertDialog.show();

            navigationGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    currentPageIndex = position;
                    alertDialog.dismiss();

                    // The pager moves 750 ms after the dialog is dismissed. hideLastPage clears
                    // the end screen in case it was showing.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            comicPager.setCurrentItem(position, true);
                            hideLastPage();
                        }
                    }, 750);
                }
            });

        }
    }

    /**
     * Takes the current page's path as the cover, then lets loadThumbnail shrink it and save it.
     * The flag tells the thumbnail callback to confirm with a toast.
     */
    private void useAsCover() {
        if (DataContainer.getInstance().selectedComic != null) {
            DataContainer.getInstance().selectedComic.coverPath = DataContainer.getInstance().selectedComic.getComicPagePath(currentPageIndex);

            isGeneratingCoverFromPage = true;

            loadThumbnail();
        }
    }


    @Override
    public void onTopAndBottomEdgeTapped() {
        // Below KitKat, a tap on the top or bottom edge brings the action bar back.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getSupportActionBar().show();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void displayCoverForLollipop(Comic selectedComic) {
        sharePageTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                pageCoverImage.setImageBitmap(bitmap);

                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        pageCoverImage.setVisibility(View.GONE);
                        fadeOutAnimation.setStartOffset(0);
                        fadeOutAnimation.setAnimationListener(null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                fadeOutAnimation.setStartOffset(750);
                pageCoverImage.startAnimation(fadeOutAnimation);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        Picasso.with(this).load(selectedComic.coverPath).into(sharePageTarget);
    }

    @UiThread
    protected void sharePageAtUrl(Uri uri) {
        Comic selectedComic = DataContainer.getInstance().selectedComic;

        if (selectedComic != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, selectedComic.name);
            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_page_message), selectedComic.name));
            shareIntent.setType("image/*");
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_page)));
        }
    }

    @UiThread
    protected void showProgressDialog() {
        if (!isFinishing()) {
            pageCoverImage.setVisibility(View.GONE);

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
    }

    @Override
    @UiThread
    public void onLoadingProgressEvent(int progress, int total) {
        // Progressive opening while pages are extracted. When the count reaches exactly the
        // threshold (24 pages, or 12 on a tablet), the dialog closes and the reader opens with the
        // pages extracted so far, with the progress bar showing. Because the test is for equality,
        // this happens once per load. A comic saved at a later page opens once its pages are out.
        int treshold = getReadingTreshold();
        Comic comic = DataContainer.getInstance().selectedComic;

        if (progress == treshold && (comic == null || comic.currentPageIndex < progress)) {
            hideProgressDialog();

            onComicOpened(DataContainer.getInstance().selectedComic, false);
            displayProgressBar(true);
        } else {
            // Past the threshold, each progress event refreshes the open pager so that newly
            // extracted pages become reachable.
            if (progress > treshold) {
                updateAdapterIfNeeded();
            }

            if (progressDialog != null) {
                String message = getString(R.string.loading_message_progressive, progress, total);

                try {
                    // From the eighth page onward a random message is appended under the counter.
                    // It is picked once, and a failure to pick one leaves just the counter.
                    if (progress > 7 && loadingMessage == null) {
                        loadingMessage = RandomExtension.getRandomElementOfList(DataContainer.getInstance().getListMessages(this)).getMessage();
                    }

                    if (loadingMessage != null) {
                        message += "\n\n" + loadingMessage;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                progressDialog.setMessage(message);
            }
        }
    }

    private void displayCurrentPageOnChromeCast() {
        try {
            ((AcrApplication) getApplication()).sendEventToAnalytics(R.string.ga_category_reading, R.string.ga_action_click_chromecast);

            Log.d("ACR", "Displaying to Chromecast");

            if (mDataCastManager != null && mDataCastManager.isConnected()) {
                int index = DataContainer.getInstance().selectedComic.currentPageIndex;
                String ip = NetworkHelper.getCurrentAddressOnWifi(this);
                String url = "http://" + ip + ":9001/ACR/" + index + ".png";
                String data = "{\"type\": \"image\", \"content\": \"" + url + "\"}";

                Log.d("ACR", "Url is " + url);
                Log.d("ACR", "Data: " + data);

                mDataCastManager.sendDataMessage(data, CastHelper.NAMESPACE);
            }
        } catch (Exception e) {
            Log.d("ACR", "Cast exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void openSnapshot() {
        ((AcrApplication) getApplication()).sendEventToAnalytics(R.string.ga_category_reading, R.string.ga_action_click_snapshots);

        if (DataContainer.getInstance().canAccessSnapshots(this)) {
            Intent intent = TakeSnapshotActivity_.intent(this).get();
            intent.putExtra("INTENT_PAGE_INDEX", currentPageIndex);
            startActivity(intent);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_no_snapshot, null);
            ((TextView) dialogView.findViewById(R.id.dialogTitle)).setTypeface(FontManager.RobotoLight);

            final AlertDialog alertDialog = builder.create();

            dialogView.findViewById(R.id.getSnapshotButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataContainer.getInstance().wantsSnapshots = true;
                    finish();

                    alertDialog.dismiss();
                }
            });

            alertDialog.setView(dialogView);
            alertDialog.show();
        }
    }

    @UiThread
    protected void updateAdapterIfNeeded() {
        if (comicPagerAdapter != null) {
            comicPagerAdapter.notifyDataSetChanged();
        }
    }

}
