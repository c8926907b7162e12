/*
 * Browses one cloud storage provider, chosen by an intent extra, and downloads comic files from it
 * into the local gauntlet folder. It can also mark folders for synchronization and delete comics
 * that were already downloaded. When started with the sync-folder extra, it instead downloads
 * every missing file from the synchronized folders and then closes. onCreate picks the provider,
 * afterViews sets up the grid and either authenticates or calls onCloudProviderReady. Folder
 * listings run listAsync, then filterListNewFiles on a worker thread, then updateFilesList on the
 * UI thread. The breadcrumb list, the listing cache, the selection list and the isDownloading flag
 * tie navigation, refresh and chained downloads together.
 */
package com.jalnotor.acr.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.LruCache;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalnotor.acr.android.AcrApplication;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.adapters.GauntletFileAdapter;
import com.jalnotor.acr.android.api.gauntlet.GauntletHelper;
import com.jalnotor.acr.android.api.gauntlet.GauntletRemoteFile;
import com.jalnotor.acr.android.api.gauntlet.box.BoxStorageProvider;
import com.jalnotor.acr.android.api.gauntlet.comicstreamer.ComicStreamerRemoteFile;
import com.jalnotor.acr.android.api.gauntlet.comicstreamer.ComicStreamerStorage;
import com.jalnotor.acr.android.api.gauntlet.onedrive.OnedriveStorage;
import com.jalnotor.acr.android.comics.ComicsManager;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.models.ComicsCollection;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.NetworkHelper;
import com.jalnotor.acr.android.tools.RandomExtension;
import com.jalnotor.acr.android.tools.Strings;
import com.jalnotor.acr.android.tools.UIHelper;
import com.bingzer.android.driven.LocalFile;
import com.bingzer.android.driven.RemoteFile;
import com.bingzer.android.driven.StorageProvider;
import com.bingzer.android.driven.contracts.Task;
import com.bingzer.android.driven.dropbox.Dropbox;
import com.bingzer.android.driven.dropbox.app.DropboxActivity;
import com.bingzer.android.driven.gdrive.GoogleDrive;
import com.bingzer.android.driven.gdrive.app.GoogleDriveActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_sync)
@OptionsMenu(R.menu.activity_sync)
public class SyncActivity extends ACRActivity implements GauntletFileAdapter.IRemoteFileEventsListener {

    /**
     * Only the presence of this extra is tested, in onCloudProviderReady; its value is never read.
     */
    public static final String INTENT_SYNC_FOLDER = "INTENT_SYNC_FOLDER";
    /**
     * Compared against the toString of each CLOUD_TYPES constant to pick the provider and
     * cloudType together.
     */
    public static final String INTENT_CLOUD_TYPE = "INTENT_CLOUD_TYPE";

    /**
     * Distinct request codes let onActivityResult tell which configuration screen returned, and
     * decide whether to rebuild the provider.
     */
    private static final int REQUEST_PICK_FILE = 102;
    private static final int REQUEST_CSTREAMER_CONFIG = 1001;
    private static final int REQUEST_BOX_CONFIG = 2510;
    private static final int REQUEST_ONEDRIVE_CONFIG = 5698;

    /**
     * Index 0 is the root, held as null, and each later entry is a folder opened below it.
     */
    private final List<RemoteFile> listBreadcrumbs = new ArrayList<>();
    /**
     * Injected after setContentView and before afterViews runs, so none of these views may be
     * touched in onCreate.
     */
    @ViewById
    SwipeRefreshLayout comicsSwipeRefreshLayout;
    @ViewById
    ViewGroup loadingDownloadLayout;
    @ViewById
    TextView networkErrorLayout;
    @ViewById
    TextView emptyView;
    @ViewById
    TextView downloadingFileName;
    @ViewById
    RecyclerView recyclerView;
    @Bean
    GauntletHelper gauntletHelper;
    GauntletFileAdapter adapter;
    /**
     * Keyed by folder id, with one cached listing per entry; its capacity is set in afterViews.
     * The root listing is never stored here because it has no parent id.
     */
    private LruCache<String, List<RemoteFile>> cacheFiles;
    private StorageProvider storageProvider;
    private GauntletHelper.CLOUD_TYPES cloudType = GauntletHelper.CLOUD_TYPES.DRIVE;
    /**
     * Folder currently shown, or null at the root; refreshFilesFromCloud reloads this folder.
     */
    private RemoteFile parent;
    /**
     * The same list object is handed to the adapter in afterViews, so it is only ever cleared and
     * refilled, never reassigned.
     */
    private List<RemoteFile> listFiles = new ArrayList<>();
    /**
     * Kept in the order files were selected; chained downloads always take index 0 and remove it
     * when done.
     */
    private List<RemoteFile> listSelectedComics = new ArrayList<>();
    private boolean isInMultiSelectMode = false;
    /**
     * Gates the download chain: it is set when a download starts, and clearing it (as
     * onBackPressed does) stops the chain after the current file.
     */
    private boolean isDownloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on for the whole activity so long downloads are not interrupted by the
        // display sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra(INTENT_CLOUD_TYPE)) {
            String intentCloudType = getIntent().getStringExtra(INTENT_CLOUD_TYPE);

            if (intentCloudType.equals(GauntletHelper.CLOUD_TYPES.DRIVE.toString())) {
                this.cloudType = GauntletHelper.CLOUD_TYPES.DRIVE;
                this.storageProvider = new GoogleDrive();
            } else if (intentCloudType.equals(GauntletHelper.CLOUD_TYPES.DROPBOX.toString())) {
                this.cloudType = GauntletHelper.CLOUD_TYPES.DROPBOX;
                this.storageProvider = new Dropbox();
            } else if (intentCloudType.equals(GauntletHelper.CLOUD_TYPES.COMICSTREAMER.toString())) {
                this.cloudType = GauntletHelper.CLOUD_TYPES.COMICSTREAMER;
                this.storageProvider = new ComicStreamerStorage(this);
            } else if (intentCloudType.equals(GauntletHelper.CLOUD_TYPES.BOX.toString())) {
                this.cloudType = GauntletHelper.CLOUD_TYPES.BOX;
                this.storageProvider = new BoxStorageProvider(this);
            } else if (intentCloudType.equals(GauntletHelper.CLOUD_TYPES.ONEDRIVE.toString())) {
                this.cloudType = GauntletHelper.CLOUD_TYPES.ONEDRIVE;
                this.storageProvider = new OnedriveStorage(this);
            }
        } else {
            // Be default, we take Google Drive.
            this.storageProvider = new GoogleDrive();
        }
    }

    @AfterViews
    void afterViews() {
        // The spinner stays up and swiping stays disabled until onCloudProviderReady hides it once
        // the provider is usable.
        displaySwipeLoadingSpinner();
        lockCurrentOrientation();

        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.snapshot_columns_count));
        recyclerView.setLayoutManager(layoutManager);

        adapter = new GauntletFileAdapter(this, listFiles, this, cloudType, gauntletHelper);
        recyclerView.setAdapter(adapter);

        comicsSwipeRefreshLayout.setColorSchemeResources(R.color.accentColor, R.color.secondaryColor, R.color.accentColor, R.color.secondaryColor);
        comicsSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFilesFromCloud();
            }
        });

        // LruCache counts each entry as one unless sizeOf is overridden, so this is a number of
        // folder listings: 10 on tablets, 7 on KitKat or later phones, otherwise 5.
        int cacheSize = 5;
        if (UIHelper.isTablet(this)) {
            cacheSize = 10;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                cacheSize = 7;
            }
        }
        cacheFiles = new LruCache<>(cacheSize);

        // An unauthenticated provider opens its own login or configuration screen.
        // onActivityResult then continues with onCloudProviderReady or closes the activity.
        if (!storageProvider.isAuthenticated()) {
            if (cloudType == GauntletHelper.CLOUD_TYPES.DRIVE) {
                GoogleDriveActivity.launch(this);
            } else if (cloudType == GauntletHelper.CLOUD_TYPES.DROPBOX) {
                DropboxActivity.launch(this, GauntletHelper.DROPBOX_API_KEY, GauntletHelper.DROPBOX_API_SECRET);
            } else if (cloudType == GauntletHelper.CLOUD_TYPES.COMICSTREAMER) {
                launchCStreamerConfiguration();
            } else if (cloudType == GauntletHelper.CLOUD_TYPES.BOX) {
                BoxConfigActivity_.intent(this).startForResult(REQUEST_BOX_CONFIG);
            } else if (cloudType == GauntletHelper.CLOUD_TYPES.ONEDRIVE) {
                OnedriveConfigActivity_.intent(this).startForResult(REQUEST_ONEDRIVE_CONFIG);
            }
        } else onCloudProviderReady();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The configuration screens store settings that a freshly built provider picks up,
            // which is why the provider is rebuilt before continuing. Request codes not listed
            // here keep the provider from onCreate and still fall through to onCloudProviderReady.
            switch (requestCode) {
                case REQUEST_CSTREAMER_CONFIG: {
                    storageProvider = new ComicStreamerStorage(this);
                    break;
                }
                case REQUEST_PICK_FILE: {
                    return;
                }
                case REQUEST_BOX_CONFIG: {
                    storageProvider = new BoxStorageProvider(this);
                    break;
                }
                case REQUEST_ONEDRIVE_CONFIG: {
                    storageProvider = new OnedriveStorage(this);
                    break;
                }
            }
            onCloudProviderReady();
        } else if (resultCode == RESULT_CANCELED) {
            // A cancelled ComicStreamer configuration keeps the activity open if the provider
            // already works, as when it was reopened from the configure menu item. Any other
            // cancellation closes the activity.
            if (requestCode == REQUEST_CSTREAMER_CONFIG) {
                if (storageProvider.isAuthenticated()) {
                    return;
                }
            } else {
                // onNetworkError is posted to the UI thread with finish true; the finish() below
                // closes the activity as well.
                onNetworkError(new Exception("result canceled"), true, true);
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (isInMultiSelectMode) {
            stopMultiSelectMode();
        } else {
            // The last breadcrumb is the folder on screen, so a size above 1 means there is a
            // parent to return to.
            if (listBreadcrumbs.size() > 1) {
                isDownloading = false;
                loadingDownloadLayout.setVisibility(View.GONE);
                try {
                    // The current folder is dropped and the previous one is removed too, because
                    // loadFilesFromParent adds it back. For example, [null, A, B] becomes [null],
                    // then loading A gives [null, A].
                    listBreadcrumbs.remove(listBreadcrumbs.size() - 1);
                    RemoteFile lastParent = listBreadcrumbs.remove(listBreadcrumbs.size() - 1);

                    loadFilesFromParent(lastParent);
                } catch (ArrayIndexOutOfBoundsException e) {
                    loadFilesFromParent(null);
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            refreshFilesFromCloud();
        }

        if (item.getItemId() == R.id.action_download) {
            downloadSelectedFiles();
        }

        if (item.getItemId() == R.id.action_logout) {
            clearCredentials();
        }

        if (item.getItemId() == R.id.action_configure) {
            launchCStreamerConfiguration();
        }

        // Every matching branch runs its action, and super is still called for all items.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again after each supportInvalidateOptionsMenu call. Download only shows while files
        // are being selected, and configure only for ComicStreamer.
        if (!isInMultiSelectMode) {
            menu.removeItem(R.id.action_download);
        }

        if (cloudType != GauntletHelper.CLOUD_TYPES.COMICSTREAMER) {
            menu.removeItem(R.id.action_configure);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /************************************************************************/
    /** Sync                                                               **/
    /************************************************************************/

    private void onCloudProviderReady() {
        hideSwipeLoadingSpinner();

        // With the sync extra the activity never shows a listing; it downloads and then finishes.
        if (getIntent().hasExtra(INTENT_SYNC_FOLDER)) {
            startSynchronizingFolders();
        } else {
            loadFilesFromParent(null);
        }
    }

    private void startSynchronizingFolders() {
        UIHelper.toast(this, "Starting to synchronize your folders");

        Map<GauntletHelper.CLOUD_TYPES, List<GauntletRemoteFile>> mapSynchronizedFolders = gauntletHelper.getListSynchronizedFolders();
        // With no folders synchronized for this cloud type there is nothing to do, so the activity
        // closes right away.
        if (mapSynchronizedFolders.containsKey(cloudType)) {
            List<GauntletRemoteFile> listRemoteFiles = mapSynchronizedFolders.get(cloudType);
            synchronizeFolder(listRemoteFiles, 0);
        } else {
            this.finish();
        }
    }

    /**
     * Runs off the UI thread and downloads every listed file missing locally from all folders
     * synced for this cloud type. The first lost connection, failed download or exception stops the whole run
     * and closes the activity, and count only counts finished downloads.
     */
    @Background
    protected void synchronizeFolder(List<GauntletRemoteFile> listRemoteFiles, int folderIndex) {
        displaySwipeLoadingSpinner();
        this.isDownloading = true;

        int count = 0;
        for (GauntletRemoteFile gauntletRemoteFile : listRemoteFiles) {
            // A folder id the provider cannot resolve is passed over silently, and the loop moves
            // on to the next synchronized folder.
            RemoteFile remoteFolder = storageProvider.id(gauntletRemoteFile.remoteFileId);
            if (remoteFolder != null) {
                // This local list shadows the listFiles field, so the visible listing and the
                // adapter are not touched during a sync.
                List<RemoteFile> listFiles = remoteFolder.list();
                // A folder that can't be listed (gone, or the service unreachable) ends the run.
                if (listFiles == null) {
                    this.isDownloading = false;
                    toastInUiThread(getString(R.string.cloud_network_error));
                    finish();
                    return;
                }

                Log.d("ACR", "Folder " + remoteFolder.getName() + " has " + listFiles.size() + " comics");

                for (RemoteFile remoteFile : listFiles) {
                    String name = remoteFile.getName();
                    // Folders are not synced recursively. Names that are not plain file names, or
                    // types isListed would hide, are skipped before any path is built from them.
                    if (remoteFile.isDirectory() || !isPlainFileName(name) || !isListed(remoteFile)) {
                        Log.d("ACR", "Skipping " + name);
                        continue;
                    }
                    String path = getLocalPath(remoteFile);

                    File file = new File(path);
                    // A file is skipped when it already exists where it is downloaded to or the
                    // adapter reports it as already in the collection.
                    if (!file.exists()) {
                        if (!adapter.isComicAlreadyInCollection(remoteFile)) {
                            showLoadingScreen(remoteFile);

                            Log.d("ACR", "Starting to download " + remoteFile.getName());

                            LocalFile localFile = new LocalFile(file);
                            try {
                                // Check if connected to internet before downloading
                                if (!NetworkHelper.isConnected(this)) {
                                    this.isDownloading = false;
                                    toastInUiThread(getString(R.string.sync_download_error, remoteFile.getName()));
                                    finish();
                                    return;
                                }

                                boolean success = remoteFile.download(localFile);

                                if (success) {
                                    // Cleared after every successful download, in the same way as
                                    // in downloadFile and deleteComicFile.
                                    if (DataContainer.getInstance().hasScannedAtLaunch) {
                                        DataContainer.getInstance().hasScannedAtLaunch = false;
                                    }
                                    // The remote name is recorded here; deleteComicFile later
                                    // removes the same name from this list.
                                    DataContainer.getInstance().getListComicsLoadedFromCloud().add(remoteFile.getName());

                                    count++;
                                } else {
                                    this.isDownloading = false;
                                    toastInUiThread(getString(R.string.sync_download_error, remoteFile.getName()));
                                    finish();
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                this.isDownloading = false;
                                toastInUiThread(getString(R.string.sync_download_error, remoteFile.getName()));
                                finish();
                                return;
                            }
                        }
                    }
                }
            }
        }

        // Only reached when every folder was processed without an abort; count then holds the
        // number of files actually downloaded.
        hideSwipeLoadingSpinner();
        toastInUiThread(count + " comics have been successfully downloaded");
        finish();
    }

    @UiThread
    public void showLoadingScreen(RemoteFile remoteFile) {
        loadingDownloadLayout.setVisibility(View.VISIBLE);
        downloadingFileName.setText(getString(R.string.downloading, remoteFile.getName()) + getLoadingMessage());
    }

    private void loadFilesFromParent(RemoteFile parent) {
        if (parent != null) {
            getSupportActionBar().setTitle(parent.getName());
        } else {
            getSupportActionBar().setTitle(getPageTitle());
        }
        displaySwipeLoadingSpinner();

        // Relies on equals, so reopening a folder already in the trail, or the root (null), does
        // not add a duplicate entry.
        if (!listBreadcrumbs.contains(parent)) {
            listBreadcrumbs.add(parent);
        }
        this.parent = parent;

        // The old listing is cleared at once so the previous folder's files are not shown while
        // the new one loads.
        listFiles.clear();
        adapter.notifyDataSetChanged();

        List<RemoteFile> listFromCache = null;
        if (parent != null) {
            // Only a real folder can hit the cache; the root always goes to the provider.
            listFromCache = cacheFiles.get(parent.getId());
        }

        if (listFromCache == null) {
            storageProvider.listAsync(parent, new Task.WithErrorReporting<List<RemoteFile>>() {
                @Override
                public void onCompleted(List<RemoteFile> result) {
                    filterListNewFiles(result);

                    // Refers to the parameter, not the field, so the listing is cached under the
                    // folder that was requested even if the user has since moved elsewhere.
                    if (parent != null && result != null) {
                        cacheFiles.put(parent.getId(), result);
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    onNetworkError(throwable, false, false);
                    // Goes through onBackPressed, so a failed listing returns one breadcrumb level
                    // up and closes the activity only at the root.
                    finishActivityOnUiThread();
                }
            });
        } else {
            filterListNewFiles(listFromCache);
        }
    }

    @UiThread
    protected void finishActivityOnUiThread() {
        onBackPressed();
    }

    @Background
    protected void filterListNewFiles(List<RemoteFile> result) {
        // A null listing shows the tappable error view. The spinner is then requested again; both
        // calls are posted to the UI thread in this order.
        if (result == null) {
            onNetworkError(new Exception("Error with result at filterListNewFiles method"), false, false);
            displaySwipeLoadingSpinner();
        } else {
            // Filled here and handed to the UI thread, which alone changes the adapter's list.
            List<RemoteFile> listNewFiles = new ArrayList<>();
            for (RemoteFile file : result) {
                if (isListed(file)) {
                    listNewFiles.add(file);
                }
            }

            // Sorted off the UI thread with GauntletHelper's comparator before the result is
            // handed over.
            Collections.sort(listNewFiles, new GauntletHelper.RemoteFileComparator());
            updateFilesList(listNewFiles);
        }
    }

    /**
     * Whether the listing shows the file, and so whether a folder sync downloads it.
     */
    private boolean isListed(RemoteFile file) {
        // Lowercased with the default locale, so ".CBZ" and ".cbz" match alike. For example,
        // "Issue 1.CBR" becomes "issue 1.cbr" and is listed.
        String fileName = file.getName().toLowerCase(Locale.getDefault());

        // Extensions are matched with contains rather than at the end of the name. Folders and
        // ComicStreamer entries are always listed; PDF needs canAccessPdfReading, and EPUB needs
        // the EPUB app type.
        return file.isDirectory() ||
                file.getType().equals(ComicStreamerRemoteFile.COMIC_STREAMER_TYPE) ||
                fileName.contains(".cbz") ||
                fileName.contains(".cbr") || (
                DataContainer.getInstance().canAccessPdfReading(this) && fileName.contains(".pdf")) ||
                (
                        AcrApplication.getAppType(this) == AcrApplication.APP_TYPE.EPUB && fileName.contains(".epub"));
    }

    @UiThread
    protected void updateFilesList(List<RemoteFile> listNewFiles) {
        listFiles.clear();
        listFiles.addAll(listNewFiles);
        // A successful listing hides any earlier network error view.
        networkErrorLayout.setVisibility(View.GONE);

        if (listFiles.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();
        hideSwipeLoadingSpinner();
    }

    @Override
    public void onRemoteFileClick(View v, RemoteFile file) {
        if (isInMultiSelectMode) {
            View selectionView = v.findViewById(R.id.fileSelection);
            // The selection overlay's visibility is the toggle state, so the row view and
            // listSelectedComics must change together.
            if (selectionView.getVisibility() == View.VISIBLE) {
                selectionView.setVisibility(View.GONE);
                listSelectedComics.remove(file);

            } else {
                selectionView.setVisibility(View.VISIBLE);
                addFileToSelection(file);
            }

        } else {
            if (file.isDirectory()) {
                loadFilesFromParent(file);
            } else {
                downloadFile(file);
            }
        }
    }

    @Override
    public void onRemoteFileLongClick(View v, RemoteFile remoteFile) {
        if (remoteFile.isDirectory()) {
            if (gauntletHelper.hasSynchronizedFolder(cloudType, remoteFile)) {
                askToUnsynchronizeFolder(remoteFile);
            } else {
                askToSynchronizeFolder(remoteFile);
            }

        } else {
            String name = remoteFile.getName();
            String path = getLocalPath(remoteFile);

            File file = new File(path);
            // isPlainFileName is tested first, so the file system is only checked for names that
            // stay inside the gauntlet folder. A file present on disk or in the collection offers
            // deletion instead of selection.
            if (isPlainFileName(name) && (file.exists() || adapter.isComicAlreadyInCollection(remoteFile))) {
                askToDeleteComic(file);

            } else {
                // A long press on a file not yet downloaded toggles multi-select. Starting it
                // selects the pressed file, and stopping it drops the whole selection.
                if (isInMultiSelectMode) { // We stop the multi selection
                    stopMultiSelectMode();

                } else { // We start the multi selection
                    isInMultiSelectMode = true;
                    v.findViewById(R.id.fileSelection).setVisibility(View.VISIBLE);
                    // Triggers onPrepareOptionsMenu again so the download action appears.
                    supportInvalidateOptionsMenu();
                    addFileToSelection(remoteFile);
                }
            }
        }
    }

    private void askToUnsynchronizeFolder(final RemoteFile remoteFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_unsync_folder, null);
        // Only the validate button has a handler; cancelling or tapping outside just dismisses the
        // dialog and changes nothing.
        builder.setView(dialogView).setCancelable(true);
        final AlertDialog dialog = builder.create();

        dialogView.findViewById(R.id.syncValidate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                gauntletHelper.removeSynchronizedFolder(cloudType, remoteFile);
                updateAdapter();

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void askToSynchronizeFolder(final RemoteFile remoteFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_sync_folder, null);
        builder.setView(dialogView).setCancelable(true);
        final AlertDialog dialog = builder.create();

        dialogView.findViewById(R.id.syncValidate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                addFolderToSynchronized(remoteFile);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void addFolderToSynchronized(RemoteFile remoteFile) {
        gauntletHelper.addSynchronizedFolder(cloudType, remoteFile);
        UIHelper.toast(this, getString(R.string.sync_folder_success, remoteFile.getName()));
        // Posted to the UI thread so the adapter rebinds its rows after the synchronized folder
        // set has changed.
        updateAdapter();
    }

    private void addFileToSelection(RemoteFile remoteFile) {
        listSelectedComics.add(remoteFile);
    }

    /**
     * Where a remote file is downloaded to, and so where it is looked for once downloaded.
     */
    private String getLocalPath(RemoteFile remoteFile) {
        String name = remoteFile.getName();
        String lowerName = name.toLowerCase(Locale.getDefault());
        // The name is joined to the gauntlet folder as it stands. Callers check isPlainFileName
        // before any file is written at this path.
        String path = gauntletHelper.getGauntletFolder() + File.separator + name;

        // ComicStreamer names always get an extension from the archive type: RAR gives .cbr, ZIP
        // gives .cbz, anything else .epub.
        if (remoteFile instanceof ComicStreamerRemoteFile) {
            ComicStreamerRemoteFile csRemoteFile = (ComicStreamerRemoteFile) remoteFile;

            if (csRemoteFile.isRar()) {
                path = path + ".cbr";
            } else if (csRemoteFile.isZip()) {
                path = path + ".cbz";
            } else {
                path = path + ".epub";
            }

        } else if (AcrApplication.getAppType(this) == AcrApplication.APP_TYPE.EPUB) {
            if (!lowerName.contains(".epub")) {
                path = path + ".epub";
            }

        } else {
            // Other names keep a .cbr, .cbz or .pdf they already contain, otherwise .cbr is added.
            // For example, "Saga 01" becomes ".../Saga 01.cbr" while "Saga 01.cbz" is unchanged.
            if (!lowerName.contains(".cbr") && !lowerName.contains(".cbz") && !lowerName.contains(".pdf")) {
                path = path + ".cbr";
            }
        }

        return path;
    }

    private void downloadFile(final RemoteFile remoteFile) {
        String name = remoteFile.getName();
        // An unusable name aborts the whole chain: the overlay is hidden and any remaining
        // selection is cleared.
        if (!isPlainFileName(name)) {
            isDownloading = false;
            loadingDownloadLayout.setVisibility(View.GONE);
            UIHelper.toast(this, getString(R.string.sync_download_error, name));
            stopMultiSelectMode();
            return;
        }
        final File file = new File(getLocalPath(remoteFile));
        if (file.exists() || adapter.isComicAlreadyInCollection(remoteFile)) { // Comic is already downloaded
            UIHelper.toast(this, getString(R.string.sync_already_downloaded, remoteFile.getName()));
            if (isInMultiSelectMode) { // The chain goes on with the next selected file
                listSelectedComics.remove(remoteFile);
                // Recurses at once to the next selected file, so a run of already-downloaded
                // selections is skipped without any network call.
                if (listSelectedComics.isEmpty()) stopMultiSelectMode(); else downloadFile(listSelectedComics.get(0));
            }

        } else {
            isDownloading = true;
            loadingDownloadLayout.setVisibility(View.VISIBLE);
            downloadingFileName.setText(getString(R.string.downloading, remoteFile.getName()) + getLoadingMessage());

            LocalFile localFile = new LocalFile(file);
            try {
                // Check if connected to internet before downloading
                if (!NetworkHelper.isConnected(this)) {
                    loadingDownloadLayout.setVisibility(View.GONE);
                    onNetworkError(new Exception("Not connected"), false, true);

                } else {
                    try {
                        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        // Warns when the connection is not over Wi-Fi, which is the case when
                        // Wi-Fi is off but a connection exists. A failure reading Wi-Fi state is
                        // only logged and the download still goes ahead.
                        if (!wifi.isWifiEnabled() && NetworkHelper.isConnected(this)) {
                            UIHelper.toast(this, getString(R.string.sync_wifi_warning));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    remoteFile.downloadAsync(localFile, new Task<Boolean>() {
                        @Override
                        public void onCompleted(Boolean success) {
                            loadingDownloadLayout.setVisibility(View.GONE);

                            if (success) {
                                // A ComicStreamer provider that uses the download manager only
                                // reports the file as in progress; the bookkeeping below runs all
                                // the same.
                                if (cloudType == GauntletHelper.CLOUD_TYPES.COMICSTREAMER && ((ComicStreamerStorage) storageProvider).useDownloadManager()) {
                                    UIHelper.toast(SyncActivity.this, getString(R.string.sync_download_cs_progress, remoteFile.getName()));

                                } else {
                                    UIHelper.toast(SyncActivity.this, getString(R.string.sync_download_success, remoteFile.getName()));
                                }

                                if (DataContainer.getInstance().hasScannedAtLaunch) {
                                    DataContainer.getInstance().hasScannedAtLaunch = false;
                                }
                                updateAdapter();
                                DataContainer.getInstance().getListComicsLoadedFromCloud().add(remoteFile.getName());

                                if (isInMultiSelectMode) {
                                    listSelectedComics.remove(remoteFile);

                                    if (listSelectedComics.isEmpty()) {
                                        stopMultiSelectMode();
                                        isDownloading = false;

                                    } else {
                                        // The chain continues only while isDownloading is still
                                        // set, so onBackPressed stops it after the current file.
                                        if (isDownloading) {
                                            downloadFile(listSelectedComics.get(0));
                                        }
                                    }
                                } else {
                                    isDownloading = false;
                                }
                            } else {
                                isDownloading = false;
                                loadingDownloadLayout.setVisibility(View.GONE);
                                UIHelper.toast(SyncActivity.this, getString(R.string.sync_download_error, remoteFile.getName()));

                                // A failed download drops the rest of the selection rather than
                                // trying the next file.
                                stopMultiSelectMode();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                loadingDownloadLayout.setVisibility(View.GONE);
                // Exceptions thrown while starting the download are reported as a toast, and the
                // activity stays open.
                onNetworkError(e, false, true);
            }
        }
    }

    /**
     * Accepts a name only if it is its own last path component. For example, "a/b.cbz" gives
     * getName() "b.cbz", which differs, so it is rejected; "." and ".." are ruled out explicitly.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.equals(new File(name).getName());
    }

    private void stopMultiSelectMode() {
        listSelectedComics.clear();

        isInMultiSelectMode = false;
        // Re-runs onPrepareOptionsMenu, which removes the download action again.
        supportInvalidateOptionsMenu();
        // Rebinds the rows after the selection has been cleared.
        updateAdapter();
    }

    private void askToDeleteComic(final File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(file.getName())
                .setItems(R.array.sync_exists_long_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Only index 0 of the action array has a handler; any other item just
                        // closes the dialog.
                        switch (which) {
                            case 0: // Delete
                                deleteComicFile(file);
                                break;
                        }
                    }
                });
        builder.create().show();
    }

    @Background
    protected void deleteComicFile(File file) {
        displayProgressBar(true);

        // The library stores comics under the cleaned file name, so the same cleaning is applied
        // here to find the entry.
        String cleanedName = ComicsManager.cleanFileName(file.getName());
        Comic comicToDelete = DataContainer.getInstance().getComicByName(cleanedName);
        if (comicToDelete != null) {
            // The comic is removed from every collection and then from the user's comic list
            // before its files are deleted.
            for (ComicsCollection collection : DataContainer.getInstance().user.listCollections) {
                collection.removeComic(comicToDelete);
            }
            DataContainer.getInstance().user.listComics.remove(comicToDelete);

            File alternativeComicToDelete = new File(comicToDelete.filePath);
            // Page files are removed from the comic's base folder first, then its own file, and
            // only when that file still exists.
            if (alternativeComicToDelete.exists()) {
                for (String page : comicToDelete.listPages) {
                    File pageFile = new File(comicToDelete.baseFilesFolderPath, page);
                    pageFile.delete();
                }

                alternativeComicToDelete.delete();
            }
        }

        DataContainer.getInstance().getListComicsLoadedFromCloud().remove(file.getName());

        // The downloaded file is deleted even when no library entry matched.
        file.delete();
        DataContainer.getInstance().hasScannedAtLaunch = false;

        displayProgressBar(false);
        toastInUiThread(cleanedName + getString(R.string.pref_danger_deleted_comic));
        updateAdapter();

        // Saved last, after every in-memory change above.
        DataContainer.getInstance().saveComicsLib();
    }

    @UiThread
    protected void updateAdapter() {
        adapter.notifyDataSetChanged();
        networkErrorLayout.setVisibility(View.GONE);
    }

    private void downloadSelectedFiles() {
        // Cleared so any running chain stops; downloadFile sets it again when a new download
        // actually begins.
        if (isDownloading) {
            isDownloading = false;
        }
        UIHelper.toast(this, getString(R.string.sync_downloading_x_comics, listSelectedComics.size(), Strings.pluralize(getString(R.string.comic), listSelectedComics.size())));

        // With nothing selected the mode simply ends, after the toast has reported zero comics.
        if (listSelectedComics.isEmpty()) {
            stopMultiSelectMode();
        } else {
            downloadFile(listSelectedComics.get(0));
        }
    }

    private void refreshFilesFromCloud() {
        // Drops the cached listing of the current folder so loadFilesFromParent has to ask the
        // provider again; the root is always fetched anyway.
        if (parent != null) {
            cacheFiles.remove(parent.getId());
        }

        loadFilesFromParent(parent);
    }

    private void clearCredentials() {
        try {
            storageProvider.clearSavedCredential(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The activity closes whether or not clearing the credentials threw.
        finish();
    }

    private void launchCStreamerConfiguration() {
        ComicStreamerConfigActivity_.intent(this).startForResult(REQUEST_CSTREAMER_CONFIG);
    }


    /************************************************************************/
    /** Events                                                             **/
    /************************************************************************/

    @Click(R.id.networkErrorLayout)
    void onNetworkErrorClick() {
        refreshFilesFromCloud();
    }

    @UiThread
    protected void displaySwipeLoadingSpinner() {
        comicsSwipeRefreshLayout.setRefreshing(true);
        // Swipe-to-refresh is disabled while loading, so a second refresh cannot start on top of
        // the first.
        comicsSwipeRefreshLayout.setEnabled(false);
    }

    @UiThread
    protected void hideSwipeLoadingSpinner() {
        comicsSwipeRefreshLayout.setRefreshing(false);
        comicsSwipeRefreshLayout.setEnabled(true);
    }

    @UiThread
    protected void onNetworkError(Throwable throwable, boolean finish, boolean toast) {
        throwable.printStackTrace();

        // toast true reports by toast only. Otherwise the error view is shown and the spinner
        // released, and tapping that view calls refreshFilesFromCloud.
        if (toast) {
            UIHelper.toast(this, getString(R.string.cloud_network_error));

        } else {
            networkErrorLayout.setVisibility(View.VISIBLE);
            hideSwipeLoadingSpinner();
        }

        if (finish) {
            finish();
        }
    }

    private String getPageTitle() {
        // Falls back to an empty title for a cloud type not listed here.
        return cloudType == GauntletHelper.CLOUD_TYPES.DRIVE ? getString(R.string.drive_simple) :
                cloudType == GauntletHelper.CLOUD_TYPES.DROPBOX ? getString(R.string.dropbox) :
                        cloudType == GauntletHelper.CLOUD_TYPES.COMICSTREAMER ? getString(R.string.sync_comicstreamer) :
                                cloudType == GauntletHelper.CLOUD_TYPES.BOX ? getString(R.string.sync_box) :
                                        cloudType == GauntletHelper.CLOUD_TYPES.ONEDRIVE ? getString(R.string.sync_onedrive) : "";
    }

    private String getLoadingMessage() {
        // An empty message list gives an empty suffix; otherwise one random message is added after
        // a blank line.
        return DataContainer.getInstance().getListMessages(this).isEmpty() ? "" : "\n\n" + RandomExtension.getRandomElementOfList(DataContainer.getInstance().getListMessages(this)).getMessage();
    }
}
