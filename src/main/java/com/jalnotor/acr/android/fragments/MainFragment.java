/*
 * Shows the user's comic library in a grid, keeps it in step with storage scans, and fills in
 * missing cover images. When the views are bound it either redraws from the shared DataContainer
 * list or starts a background scan, with a blocking dialog on first launch; pull-to-refresh starts
 * the same scan. The scan runs on a background thread over internal storage and then the SD card,
 * and pushes results to the UI thread through updateAdapter. updateAdapter may in turn start a
 * background walk that extracts covers one comic at a time, saving the library every few covers.
 * State is shared through the DataContainer singleton and through two static flags seen by every
 * instance: one for a running scan and one that allows the cover walk. Sorting, searching and the
 * per-comic menus only refilter the adapter or hand work to the parent activity or the details
 * screen.
 */
package com.jalnotor.acr.android.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.ComicDetailsActivity_;
import com.jalnotor.acr.android.adapters.ComicAdapter;
import com.jalnotor.acr.android.comics.Chronicler;
import com.jalnotor.acr.android.comics.ComicsManager;
import com.jalnotor.acr.android.comics.EbookManager_;
import com.jalnotor.acr.android.comics.Unrarrer;
import com.jalnotor.acr.android.comics.Unzipper;
import com.jalnotor.acr.android.interfaces.IOverflowMenuOpened;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.PrefsManager;
import com.jalnotor.acr.android.tools.StorageUtils;
import com.jalnotor.acr.android.tools.Strings;
import com.jalnotor.acr.android.tools.UIHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_main)
public class MainFragment extends DrawerFragment implements IOverflowMenuOpened, ComicAdapter.IClickListener {
    private final static int FIRST_LAUNCH_MAX_DURATION = 30 * 1000;

    /**
     * Widget to display comics
     */
    @ViewById
    GridView comicsGridview;

    @ViewById
    SwipeRefreshLayout comicsSwipeRefreshLayout;

    @ViewById
    TextView emptyComicsList;

    /**
     * Comics adapter
     */
    private ComicAdapter comicsAdapter;
    /**
     * Default shared preferences, set in bindData and then read by onResume and by the sort
     * dialog.
     */
    private SharedPreferences userPrefs;
    /**
     * Null until reinitSearch runs, and searchThroughComics runs no query while it is null; it is
     * replaced by each search result.
     */
    private List<Comic> listSearchedComics;
    /**
     * Created only on first launch in bindData; hideProgressDialog sets it back to null, so later
     * hide calls do nothing.
     */
    private ProgressDialog progressDialog;
    /**
     * This flag is static so that any instance sees a scan already running. It is taken and set in
     * one step, and both the success and the failure paths reset it.
     */
    private static final AtomicBoolean isLoading = new AtomicBoolean(false);

    /*
     * Size
     */
    Point screenSize;

    /**
     * Static, so it outlives any one fragment. The cover walk sets it to false once it reaches the
     * last comic, and a scan that finds new comics sets it back to true, so that updateAdapter
     * starts a fresh walk.
     */
    private static boolean canLoadCoversInBackground = true;

    /**
     * Picasso holds its targets weakly, so the cover targets are kept here for the fragment's life.
     */
    private final List<Target> coverTargets = new ArrayList<>();

    public MainFragment() {

    }

    /**
     * Runs once the views are injected. If the library already has comics and a scan has already
     * run this session, it only redraws. Otherwise it shows the cached list, adds the first-launch
     * dialog where needed, and starts a scan.
     */
    @AfterViews
    void bindData() {
        userPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        screenSize = UIHelper.getScreenDimensions(getActivity());

        // hasScannedAtLaunch is set by scanForComics, so a fragment re-created later in the
        // session, for example after a rotation, does not scan again.
        if(DataContainer.getInstance().user.listComics.size() != 0 && DataContainer.getInstance().hasScannedAtLaunch) {
            updateAdapter();
        } else {

            // Draws whatever list is already cached, so the screen is not blank while the scan
            // runs.
            updateAdapter();

            if(DataContainer.getInstance().isFirstLaunch) {

                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle(R.string.first_launch_title);
                progressDialog.setMessage(getString(R.string.first_launch_message));
                // The user cannot dismiss this dialog. It is closed by hideProgressDialog after
                // the internal-storage pass, on a scan failure, or in onPause.
                progressDialog.setCancelable(false);
                progressDialog.show();

            }

            scanForComics();
        }

        comicsSwipeRefreshLayout.setColorSchemeResources(R.color.accentColor, R.color.secondaryColor,
                R.color.accentColor,R.color.secondaryColor);

        // Pull-to-refresh reuses the same guarded scan. The swipe layout is also disabled while a
        // scan runs.
        comicsSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                scanForComics();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        if(comicsAdapter != null) {
            boolean listingView = userPrefs.getBoolean("pref_organization_listing", false);
            // When the listing setting stored in preferences no longer matches the adapter, a new
            // adapter is built on the same list and both listeners are wired again, the same way
            // updateAdapter does it.
            if(listingView != comicsAdapter.isListingView()) {
                comicsAdapter = new ComicAdapter(getActivity(),DataContainer.getInstance().user.listComics);
                comicsAdapter.setListener(MainFragment.this);
                comicsAdapter.setClickListener(this);
                comicsGridview.setAdapter(comicsAdapter);
            }
        }

        // Is there a comic to open when resuming from the widget ?
        if(getActivity().getIntent() != null && getActivity().getIntent().hasExtra("INTENT_WIDGET_COMIC")) {
            String comicName = getActivity().getIntent().getStringExtra("INTENT_WIDGET_COMIC");
            Comic foundComic = DataContainer.getInstance().getComicByName(comicName);
            // The extra is removed before the comic is opened, so a later resume does not open the
            // same comic again.
            getActivity().getIntent().removeExtra("INTENT_WIDGET_COMIC");

            if(foundComic != null) {
                // A null view is passed because this selection does not come from a tap on the
                // grid.
                selectComic(foundComic, null);
            } else {
                UIHelper.toast(getActivity(), getString(R.string.cannot_open_comic));
            }
        }

    }
    @Override
    public void onPause() {
        super.onPause();
        // Closes the dialog so that it does not stay open after the screen is left;
        // hideProgressDialog does nothing if no dialog exists.
        hideProgressDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on a background thread. The order is: internal scan, mark the launch scan as done,
     * redraw, close the dialog, then an optional SD card pass with the progress bar, and finally
     * clear the flag and re-enable the swipe. Both paths, success and failure, end with the flag
     * cleared and the swipe enabled.
     */
    @Background
    public void scanForComics() {

        // If another scan already holds the flag, this call returns at once and does nothing.
        if(isLoading.compareAndSet(false, true)) {

            try {

                DataContainer.getInstance().getListMessages(getActivity());
                // Swiping is turned off so that no second refresh gesture can be made while this
                // scan runs.
                disableComicsSwipe();

                // Regular scan
                boolean hasNewComics = ComicsManager.searchForComics(getActivity(), false);

                // Prevent multiple scans at launch
                DataContainer.getInstance().hasScannedAtLaunch = true;

                // A new comic needs a cover, so a cover walk that had switched itself off is
                // allowed again; the updateAdapter call below starts it.
                if (hasNewComics && !canLoadCoversInBackground) {
                    canLoadCoversInBackground = true;
                }

                // Remember whether it is the first launch to notify about the sd card scan
                boolean isFirstLaunch = DataContainer.getInstance().isFirstLaunch;

                updateAdapter();
                // Only the first pass keeps the blocking dialog; the SD card pass below shows the
                // progress bar instead.
                hideProgressDialog();

                // If the user stores their comics on their sd card too
                if(StorageUtils.hasSdCardStorage(getActivity())) {

                    if(isFirstLaunch) {
                        toastInUiThread(getString(R.string.scan_first_launch_sdcard));
                    }

                    displayProgressBar(true);
                    hasNewComics = ComicsManager.searchForComics(getActivity(), true);
                    displayProgressBar(false);

                    if(hasNewComics && !canLoadCoversInBackground) {
                        canLoadCoversInBackground = true;
                    }

                    updateAdapter();

                }

                isLoading.set(false);
                enableComicsSwipe();

                // Emptied only after a scan that finished without throwing.
                DataContainer.getInstance().getListComicsLoadedFromCloud().clear();
            } catch (Exception e) {
                e.printStackTrace();

                displayProgressBar(false);
                hideProgressDialog();

                if (DataContainer.getInstance().isFirstLaunch) {
                    // This is the same preference write that updateAdapter makes on first launch.
                    // It is repeated here because a failed scan may never reach updateAdapter.
                    PrefsManager.edit("PREFS_FIRST_LAUNCH", "true");
                }

                isLoading.set(false);
                enableComicsSwipe();
            }
        }

    }

    /**
     * Runs on the UI thread, whether called from here or from the background scan and the cover
     * walk. With an empty library it only shows the empty label. Otherwise it builds the adapter
     * on the first call, or resets it to the full list, then starts the cover walk if that is
     * allowed, and adjusts the column count.
     */
    @Override
    @UiThread
    public void updateAdapter() {
        // A fragment replaced before this ran, as on a rotation, has no views left to refresh
        if (getView() == null) {
            return;
        }

        if(DataContainer.getInstance().isFirstLaunch) {
            PrefsManager.edit("PREFS_FIRST_LAUNCH", "true");
        }

        if(DataContainer.getInstance().user.listComics.size() == 0) {
            emptyComicsList.setVisibility(View.VISIBLE);
        } else {
            Log.d("ACR", "Updating the adapter");
            if(comicsAdapter == null) {
                comicsAdapter = new ComicAdapter(getActivity(),DataContainer.getInstance().user.listComics);
                comicsAdapter.setListener(MainFragment.this);
                comicsAdapter.setClickListener(this);
                comicsGridview.setAdapter(comicsAdapter);
            } else {
                // Passing the full list clears any search or sort filter that is showing.
                comicsAdapter.filterListComics(DataContainer.getInstance().user.listComics);
            }

            if(canLoadCoversInBackground) {
                // Starts the walk from the first comic with a count of zero loaded covers.
                loadCoverInBackground(0,0);
            }

            emptyComicsList.setVisibility(View.GONE);

            if (getActivity() != null) {
                boolean listingView = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_organization_listing", false);
                // With a resource value of 3 the grid gets 3 columns, or 2 when the listing view
                // is on. setNumColumns is called only when the count actually changes.
                int numColumns = getResources().getInteger(R.integer.comics_column_count);
                if(listingView) { numColumns--; }
                if(comicsGridview.getNumColumns() != numColumns) {
                    comicsGridview.setNumColumns(numColumns);
                }
            }

        }

    }

    /**
     * Handles the comic at comicIndex and then calls itself with the next index through the same
     * background entry point. loadedCovers counts the extractions that did not throw. Every fifth
     * one saves the library and redraws; for example, at loadedCovers 5 the library is saved
     * before index+1 is handled. The walk stops early when canLoadCoversInBackground goes false,
     * or ends at the last comic. At the end it saves, turns the flag off and calls updateAdapter,
     * which then does not restart it.
     */
    @Background
    protected void loadCoverInBackground(int comicIndex, int loadedCovers) {

        if(getActivity() != null && comicIndex < DataContainer.getInstance().user.listComics.size()) {
            // Recursive loop to limit the load of the covers taken from the comics
            try {

                    Comic selectedComic = DataContainer.getInstance().user.listComics.get(comicIndex);

                    // Comics that already have a coverPath are skipped without any extraction.
                    if(Strings.isNullOrEmpty(selectedComic.coverPath)) {

                        // Fetch the cover
                        try {
                            // Thumbnail size, worked through for a 1080-pixel-wide screen: 1080/3
                            // = 360 in integer division, times 1.25 gives 450 wide, and 450*16/9 =
                            // 800 high.
                            int width = (int) (screenSize.x / 3 * 1.25);
                            int height = (width * 16) / 9;

                            if (selectedComic.isRar()) {
                                Unrarrer.unrarFirstFile(getActivity(), selectedComic, selectedComic.filePath, selectedComic.name);
                            } else if (selectedComic.isZip()) {
                                Unzipper.unzipFirstPage(getActivity(), selectedComic, selectedComic.filePath, selectedComic.name);
                            } else if (selectedComic.isEpub()) {
                                EbookManager_.getInstance_(getActivity()).loadCover(getActivity(), selectedComic);
                            }

                            // coverPath is checked after extraction, so only a rar or zip comic
                            // that now has a path is passed to Picasso to make a resized
                            // thumbnail. Epub covers skip this step.
                            if((selectedComic.isRar() || selectedComic.isZip())  && !Strings.isNullOrEmpty(selectedComic.coverPath)) {
                                // Save the cover thumb
                                loadCoverFromBackground(selectedComic, width, height);
                            }

                            loadedCovers++;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if(canLoadCoversInBackground && comicIndex + 1 < DataContainer.getInstance().user.listComics.size()) {

                            // Saving comics each 5 covers
                            if(loadedCovers % 5 == 0) {
                                DataContainer.getInstance().saveComicsLib();
                                showLoadedCovers();
                            }

                            loadCoverInBackground(comicIndex + 1, loadedCovers);
                        } else {
                            // Reached at the last comic or when the walk has been switched off.
                            // The final save here covers covers made since the last multiple of
                            // five.
                            DataContainer.getInstance().saveComicsLib();
                            canLoadCoversInBackground = false;
                            updateAdapter();
                        }

                    } else {
                        if(canLoadCoversInBackground && comicIndex + 1 < DataContainer.getInstance().user.listComics.size()) {

                            // Saving comics each 5 covers
                            if(loadedCovers > 0 && loadedCovers % 5 == 0) {
                                DataContainer.getInstance().saveComicsLib();
                            }

                            loadCoverInBackground(comicIndex + 1, loadedCovers);
                        } else {
                            canLoadCoversInBackground = false;
                            updateAdapter();
                        }
                    }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Redraws the grid with the covers made so far. Unlike updateAdapter, it starts no other cover
     * walk while this one runs.
     */
    @UiThread
    protected void showLoadedCovers() {
        comicsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onComicClick(View view, Comic comic) {
        selectComic(comic, view);
    }

    /**
     * Runs on the UI thread and returns before the image arrives. Picasso loads the extracted page
     * at the given size. When the bitmap arrives, the target has the parent activity save it and
     * points coverPath at the saved thumbnail, so the new path appears on a later save or redraw.
     */
    @UiThread
    protected void loadCoverFromBackground(final Comic selectedComic, int width, int height) {
        Target coverTarget = new Target() {

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }

            @Override
            public void onBitmapLoaded(Bitmap loadedImage, Picasso.LoadedFrom from) {
                try {
                    if(getParentActivity() != null && selectedComic != null && loadedImage != null) {
                        String thumbnailPath = getParentActivity().saveComicThumb(selectedComic, loadedImage);
                        if(thumbnailPath != null && ! thumbnailPath.contains("file://")) {
                            Log.d("ACR", "Cover is w=" + loadedImage.getWidth());
                            thumbnailPath = "file://" + thumbnailPath;
                            selectedComic.coverPath = thumbnailPath;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }
        };

        // If the fragment has no activity, nothing is loaded and no target is kept.
        if(getActivity() != null) {
            coverTargets.add(coverTarget);
            Picasso.with(getActivity()).load(selectedComic.coverPath).resize(width, height).into(coverTarget);
        }
    }

    /**
     * Search through the comics list
     *
     * @param searchContent what is typed by the user
     */
    @Override
    public void searchThroughComics(String searchContent) {

        // Queries of two or more characters, including the "sort:" strings from the sort dialog,
        // go to Chronicler once reinitSearch has set up the list. A shorter query, such as a
        // single letter, instead restores the full library, but only if the adapter is showing a
        // subset.
        if(searchContent.length() > 1 && listSearchedComics != null && comicsAdapter != null && DataContainer.getInstance().user != null && DataContainer.getInstance().user.listComics != null) {

            listSearchedComics.clear();

            listSearchedComics = Chronicler.searchComics(getActivity(), searchContent);

            if(comicsAdapter != null) {
                comicsAdapter.filterListComics(listSearchedComics);
            }

        } else if (comicsAdapter != null && DataContainer.getInstance().user != null && DataContainer.getInstance().user.listComics != null && comicsAdapter.getCount() != DataContainer.getInstance().user.listComics.size()) {

            comicsAdapter.filterListComics(DataContainer.getInstance().user.listComics);

        }

    }

    @Override
    public void reinitSearch() {
        // A fresh list enables the query branch of searchThroughComics.
        listSearchedComics = new ArrayList<>();
    }

    /**
     * Show the dialog to sort the comics displayed in the main screen
     */
    public void displaySortDialog() {

        // The dialog position picks the action, so the order of R.array.sort_actions must match
        // the branches below: 0 restores the full list, and 1 to 5 map to the
        // Chronicler.SORT_OPTIONS values.
        final String[] actions =  getResources().getStringArray(R.array.sort_actions);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.sort)
                .setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Called first so that searchThroughComics finds a non-null result list.
                        reinitSearch();
                        String sort = null;
                        if(which == 0 && comicsAdapter != null) {
                            comicsAdapter.filterListComics(DataContainer.getInstance().user.listComics);
                        } else if (which == 1) {
                            sort = "sort:" + Chronicler.SORT_OPTIONS.az;
                        } else if (which == 2) {
                            sort = "sort:" + Chronicler.SORT_OPTIONS.za;
                        } else if (which == 3) {
                            sort = "sort:" + Chronicler.SORT_OPTIONS.folder;
                        } else if (which == 4) {
                            sort = "sort:" + Chronicler.SORT_OPTIONS.read;
                        } else if (which == 5) {
                            sort = "sort:" + Chronicler.SORT_OPTIONS.unread;
                        }
                        // Only choices 1 to 5 store a default sort; choice 0 leaves the stored
                        // preference unchanged.
                        if(sort != null) {
                            // Save the default sort
                            userPrefs.edit()
                                    .putString("PREF_DEFAULT_SORT", sort)
                                    .apply();
                            searchThroughComics(sort);
                            getParentActivity().saveLibraryInBackground();
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Menu on a single comic
     */
    @Override
    public void onMenuOpen(View menuButton, int position, final Comic selectedComic) {
        try {
            // Checks that the support-library menu class exists. If it is missing, or an Error is
            // thrown while the popup is built, the plain dialog menu is shown instead.
            Class.forName("android.support.v7.view.menu.MenuBuilder");
            PopupMenu popupMenu = new PopupMenu(getActivity(), menuButton);
            popupMenu.inflate(R.menu.popup_comic);

            // Only one of the two read actions is kept, chosen by whether the comic has been read
            // at least once.
            if(selectedComic.readCount == 0) {
                popupMenu.getMenu().removeItem(R.id.action_mark_as_unread);
            } else {
                popupMenu.getMenu().removeItem(R.id.action_mark_as_read);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();

                    if (id == R.id.action_add_to_collection) {
                        getParentActivity().addToCollection(selectedComic);
                    } else if (id == R.id.action_rename) {
                        editComic(selectedComic);
                    } else if (id == R.id.action_mark_as_unread) {
                        reinitComicReadCount(selectedComic);
                    } else if (id == R.id.action_mark_as_read) {
                        markAsRead(selectedComic);
                    }

                    return false;
                }
            });
            popupMenu.show();
        } catch (ClassNotFoundException | java.lang.Error ex) {
            openAlternativeMenu(position, selectedComic);
        }
    }

    /**
     * Dialog form of the same comic menu. The third entry switches between mark as read and mark
     * as unread depending on readCount.
     */
    public void openAlternativeMenu(final int position, final Comic selectedComic) {
        final String[] actions =  { getString(R.string.add_to_collection), getString(R.string.rename), getString(R.string.mark_as_unread)};

        if(selectedComic.readCount == 0) {
            actions[2] = getString(R.string.mark_as_read);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(selectedComic.name)
                .setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            getParentActivity().addToCollection(selectedComic);
                        } else if (which == 1) {
                            editComic(selectedComic);
                        } else if (which == 2) {
                            // The choice is checked again against readCount at click time, which
                            // matches the label chosen when the dialog was built.
                            if (selectedComic.readCount == 0) {
                                markAsRead(selectedComic);
                            } else {
                                reinitComicReadCount(selectedComic);
                            }
                        }
                    }
                });
        builder.create().show();
    }

    @Override
    protected void editComic(Comic selectedComic) {
        // The details screen is opened by comic name, so it must be able to find the comic by that
        // name.
        Intent intent = ComicDetailsActivity_.intent(getActivity()).get();
        intent.putExtra("INTENT_COMIC_NAME", selectedComic.name);
        startActivity(intent);
    }

    /**
     * Paired with enableComicsSwipe, which also stops any refresh spinner that the pull gesture
     * started.
     */
    @UiThread
    protected void disableComicsSwipe() {
        comicsSwipeRefreshLayout.setEnabled(false);
    }

    @UiThread
    protected void enableComicsSwipe() {
        comicsSwipeRefreshLayout.setRefreshing(false);
        comicsSwipeRefreshLayout.setEnabled(true);
    }

    @UiThread
    public void hideProgressDialog() {
        // Both onPause and the scan call this method, so repeated calls must be harmless.
        if(progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
