/*
 * Abstract base for the comic reader screens: it reads the display and navigation preferences in
 * onCreate before calling the superclass, then after view injection hides the edge and button
 * controls, applies the night background and styles the action bar. Subclasses supply browsePages,
 * nextPageClick and previousPageClick, and the edge long-clicks, the page-number label and the
 * hardware keys all route to them. The shared flags isOnLastPage and hasForceOrientation drive
 * both key handling and which items onPrepareOptionsMenu removes, so every change to them is
 * followed by supportInvalidateOptionsMenu. Fullscreen uses immersive system UI flags on KitKat
 * and later, and hides the action bar with low-profile flags before KitKat.
 */
package com.jalnotor.acr.android.activities;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.fragments.LastPageFragment;
import com.jalnotor.acr.android.interfaces.IFlingListener;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.ui.HackyViewPager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.LongClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Parent activity of the comic readers.
 * This class is responsible of the last page UI and event handling (buttons, keys & pager).
 */
@EActivity
public abstract class ReaderActivity extends ACRActivity implements
        IFlingListener,
        PhotoViewAttacher.OnMiddleViewTapListener {

    // Fields
    // Preferences
    protected static final String PREF_EDGES = "pref_edges";

    protected static final String PREF_BUTTONS = "pref_buttons";

    protected static final String PREF_FREE_ROTATION = "pref_free_rotation";

    protected static final String PREF_KEEP_SCREEN = "pref_keep_screen";

    protected static final String PREF_PAGE_NUMBER = "pref_page_number";

    protected static final String PREF_VOLUME_NAVIGATION = "pref_volume_navigation";

    protected static final String PREF_NIGHT_MODE = "pref_night_mode";

    protected static final String PREF_FULLSCREEN = "pref_fullscreen";

    // Constants
    protected static final int MIN_GESTURE_VELOCITY = 500;

    protected static final int MIN_Y_GESTURE = 120;

    /**
     * Loaded before super.onCreate, so afterViews, goFullScreen and initImmersiveMode can read it
     * without a null check.
     */
    protected SharedPreferences userPrefs;

    /**
     * Taken from PREF_FREE_ROTATION in onCreate, defaulting to true when the preference was never
     * set.
     */
    protected boolean canRotateFreely = true;

    /**
     * True from lockCurrentOrientation until unlockForcedOrientation; onPrepareOptionsMenu keeps
     * the unlock item only while it is true and the lock item only while it is false.
     */
    protected boolean hasForceOrientation = false;

    protected boolean isGeneratingCoverFromPage = false;

    /**
     * Set by displayLastPage and cleared by hideLastPage; while it is true, onKeyDown ignores the
     * navigation keys and the orientation menu items are removed.
     */
    protected boolean isOnLastPage = false;

    /**
     * Gates only the volume keys; page up/down, D-pad left/right and the L2/R2 buttons navigate
     * whatever this value is.
     */
    protected boolean hasVolumeKeysEnabled = false;

    protected boolean hasToDisplayPageNumber = false;

    /**
     * Gives the reader layout a black background and is passed to the last page fragment.
     */
    protected boolean isNightMode = false;

    /**
     * Set to true by goFullScreen, but only when the fullscreen preference is on, and set to false
     * by exitFullscreenMode.
     */
    protected boolean isFullScreen = false;

    /**
     * The action bar background (transparent black).
     */
    private Drawable mActionBarBackgroundDrawable;

    @AnimationRes(R.anim.fadein)
    protected Animation fadeInAnimation;

    @AnimationRes(R.anim.fadeout)
    protected Animation fadeOutAnimation;

    /**
     * Loaded with AnimationUtils in onCreate rather than injected like the fade animations.
     */
    Animation slideUpLeftAnimation;

    Animation slideUpRightAnimation;

    /**
     * Created in onCreate on the thread that runs it, and used only to schedule
     * pageNumberRunnable.
     */
    private Handler pageNumberHandler;

    /**
     * Runs 3000 ms after the most recent displayPageNumber call and starts the fade-out; the
     * listener set in onCreate then hides the label when the fade ends.
     */
    private Runnable pageNumberRunnable = new Runnable() {
        @Override
        public void run() {
            if (pageNumberLabel != null) {
                pageNumberLabel.startAnimation(fadeOutAnimation);
            }
        }
    };

    /**
     * Static, so its value is shared by every reader instance; the label shows it plus one, and
     * reinitReader resets it to 0.
     */
    public static int currentPageIndex = 0;

    // Views
    // The progress dialog (shown during loading & other long operations).
    protected ProgressDialog progressDialog;

    @ViewById
    protected View leftEdge;

    @ViewById
    protected View rightEdge;

    @ViewById
    protected View leftButton;

    @ViewById
    protected View rightButton;

    @ViewById
    protected TextView pageNumberLabel;

    @FragmentById
    protected LastPageFragment lastPageFragment;

    @ViewById
    public HackyViewPager comicPager;

    // Parent wrapping the Viewpager
    @ViewById
    RelativeLayout readerLayout;

    // Constructor

    /**
     * Instantiates the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Retrieve the user preferences.
        userPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Manage free rotation & screen always on preferences.
        canRotateFreely = userPrefs.getBoolean(PREF_FREE_ROTATION, true);
        // Both default to showing page numbers with night mode off when the preferences are
        // absent.
        hasToDisplayPageNumber = userPrefs.getBoolean(PREF_PAGE_NUMBER, true);
        isNightMode = userPrefs.getBoolean(PREF_NIGHT_MODE, false);

        // The keep-screen-on flag is added only when the preference is explicitly true.
        if (userPrefs.getBoolean(PREF_KEEP_SCREEN, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Load fullscreen or not
        if (userPrefs.getBoolean(PREF_FULLSCREEN, true)) {
            // Window features must be requested before any content is set, which is why this runs
            // ahead of super.onCreate.
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }

        // Handle volume buttons pref
        hasVolumeKeysEnabled = userPrefs.getBoolean(PREF_VOLUME_NAVIGATION, false);

        // Called only after the preferences are read and the overlay feature requested, so both
        // are ready before the superclass sets up the screen.
        super.onCreate(savedInstanceState);

        pageNumberHandler = new Handler();

        slideUpLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.page_slideup_left);

        slideUpRightAnimation = AnimationUtils.loadAnimation(this, R.anim.page_slideup_right);

        // When the fade-out ends, the label is set to GONE, so it leaves the layout instead of
        // lingering as a transparent view.
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                pageNumberLabel.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called after the view dependancies were injected.
     * Updates the action bar.
     */
    @AfterViews
    void afterViews() {
        // Manage the edges / buttons visibility.
        if (!userPrefs.getBoolean(PREF_EDGES, false)) {
            // Edges and buttons stay visible only when their preference is true; both preferences
            // default to false, so both pairs are hidden unless the user enabled them.
            leftEdge.setVisibility(View.GONE);
            rightEdge.setVisibility(View.GONE);
        }
        if (!userPrefs.getBoolean(PREF_BUTTONS, false)) {
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
        }

        if (isNightMode) {
            readerLayout.setBackgroundResource(android.R.color.black);
        }

        // Prepare the action bar colors.
        updateActionBar();
    }

    // Event listener

    /**
     * Called when an item from the action bar is clicked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        boolean handled = true;

        // Home navigates up only when no collection is selected; otherwise the home item falls
        // through to the branch below and is passed to the superclass.
        if (pItem.getItemId() == android.R.id.home && DataContainer.getInstance().selectedCollection == null) {
            // The Up button is shown: navigate up one level
            // in the application structure.
            NavUtils.navigateUpFromSameTask(this);
        } else {
            // After any matching action runs, the item is still handed to the superclass, and that
            // call's return value becomes the result.
            if (pItem.getItemId() == R.id.action_navigation) {
                // The user clicked the page navigation button.
                browsePages();
            } else if (pItem.getItemId() == R.id.action_add_to_favorites) {
                changeFavorites(true);
            } else if (pItem.getItemId() == R.id.action_remove_from_favorites) {
                changeFavorites(false);
            } else if (pItem.getItemId() == R.id.action_orientation) {
                unlockForcedOrientation();
            } else if (pItem.getItemId() == R.id.action_lock_orientation) {
                lockCurrentOrientation();
            }

            handled = super.onOptionsItemSelected(pItem);
        }
        return handled;
    }

    /**
     * Prepares the options & action bar menu.
     * Hide the forced orientation button if none is set.
     * Hide the favorites button depending on the comic favorite flag.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu pMenu) {
        // Exactly one of the two favorite items survives, chosen by the selected comic's flag;
        // with no selected comic both stay.
        if (DataContainer.getInstance().selectedComic != null) {
            if (DataContainer.getInstance().selectedComic.isAFavoriteOne) {
                pMenu.removeItem(R.id.action_add_to_favorites);
            } else {
                pMenu.removeItem(R.id.action_remove_from_favorites);
            }

            // On the last page both orientation items are removed, whatever the lock state is.
            if (isOnLastPage) {
                pMenu.removeItem(R.id.action_orientation);
                pMenu.removeItem(R.id.action_lock_orientation);
            }
        }
        // Example: with no forced orientation the unlock item is removed and the lock item stays,
        // unless the last-page check above already removed it.
        if (!hasForceOrientation) {
            pMenu.removeItem(R.id.action_orientation);
        } else {
            pMenu.removeItem(R.id.action_lock_orientation);
        }
        return super.onPrepareOptionsMenu(pMenu);
    }

    /**
     * Overrides the onBackPressed method.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Overrides the onDestroy method.
     */
    @Override
    public void onDestroy() {
        // The progress dialog is dismissed after the superclass teardown; hideProgressDialog
        // tolerates a null or failing dialog.
        super.onDestroy();
        hideProgressDialog();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // The library is saved in the background whenever the user leaves the reader through a
        // user-initiated navigation away, such as the home button.
        saveLibraryInBackground();
    }

    @LongClick(R.id.left_edge)
    void onLeftEdgeLongClick() {
        // Edges respond to long clicks only and pass a null view, so the subclass handlers must
        // accept null.
        previousPageClick(null);
    }

    @LongClick(R.id.right_edge)
    void onRightEdgeLongClick() {
        nextPageClick(null);
    }

    @Click(R.id.page_number)
    void onPageNumberLabelClick() {
        browsePages();
    }

    public abstract void browsePages();

    public abstract void nextPageClick(View v);

    public abstract void previousPageClick(View v);

    /**
     * Display the last page fragment.
     */
    protected void displayLastPage() {
        // Hide the viewpager.
        readerLayout.setVisibility(View.GONE);

        // The fragment receives the selected comic and the night flag, so it uses the same
        // background mode as the reader.
        lastPageFragment.display(DataContainer.getInstance().selectedComic,
                isNightMode);
        exitFullscreenMode();
        // Show the action bar before KitKat
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            getSupportActionBar().show();
        }
        // The menu is invalidated so that onPrepareOptionsMenu now drops the orientation items.
        isOnLastPage = true;
        supportInvalidateOptionsMenu();

        // The comic's stored page index is reset to 0 before the library is saved in the
        // background.
        DataContainer.getInstance().selectedComic.currentPageIndex = 0;
        saveLibraryInBackground();
    }

    /**
     * Hides the last page fragment.
     */
    protected void hideLastPage() {
        // Hide the last page fragment.
        lastPageFragment.hide();

        // Show the viewpager again.
        readerLayout.setVisibility(View.VISIBLE);
        // Clearing the flag restores key navigation, and the menu refresh brings back the
        // orientation items.
        isOnLastPage = false;
        supportInvalidateOptionsMenu();
    }

    /**
     * Reinit the reader (restart the reader the selected comic needs).
     */
    public void reinitReader() {
        // The static index is zeroed before selectComic reopens the selected comic, and finish
        // then closes this reader instance.
        currentPageIndex = 0;
        selectComic(DataContainer.getInstance().selectedComic, null);
        finish();
    }

    /**
     * Changes the current favorite status.
     *
     * @param pIsFavorite The new favorite status.
     */
    public void changeFavorites(boolean pIsFavorite) {
        // Without a selected comic nothing happens; otherwise the superclass updates the comic,
        // and the menu is rebuilt so the opposite favorite item appears.
        if (DataContainer.getInstance().selectedComic != null) {
            super.changeComicFavoriteState(DataContainer.getInstance().selectedComic, pIsFavorite);
            supportInvalidateOptionsMenu();
            lastPageFragment.changeFavoritesUI(true);
        }
    }

    /**
     * Reinits the comic currently being open.
     */
    protected void reinitComicAfterFailedLoading() {
        // Clearing the cover path and the page list assumes a comic is selected; a null
        // selectedComic would throw here.
        DataContainer.getInstance().selectedComic.coverPath = null;
        DataContainer.getInstance().selectedComic.listPages.clear();
    }

    // View methods

    /**
     * Display the number of the page.
     */
    protected void displayPageNumber() {
        // Example: at index 4 the label reads "5"; removing the pending runnable first means rapid
        // page turns keep the label visible until 3000 ms after the last turn.
        if (hasToDisplayPageNumber) {
            pageNumberHandler.removeCallbacks(pageNumberRunnable);
            pageNumberLabel.setVisibility(View.VISIBLE);
            pageNumberLabel.setText(Integer.toString(currentPageIndex + 1));
            pageNumberLabel.startAnimation(fadeInAnimation);
            pageNumberHandler.postDelayed(pageNumberRunnable, 3000);
        } else {
            pageNumberLabel.setVisibility(View.GONE);
        }
    }

    // Init fullscreen mode

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void initImmersiveMode() {
        // The listener is registered only while the fullscreen preference is on, so the action bar
        // otherwise does not follow the system bars.
        if (userPrefs.getBoolean(PREF_FULLSCREEN, true)) {
            Log.d("ACR", "Init immersive mode");

            final View decorView = getWindow().getDecorView();

            decorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                         @Override
                         public void onSystemUiVisibilityChange(int visibility) {
                             // The action bar follows the status bar: it is shown whenever the
                             // system clears the FULLSCREEN flag, for example after a swipe, and
                             // hidden while the flag is set.
                             boolean uiVisible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
                             if (uiVisible) {
                                 getSupportActionBar().show();
                             } else {
                                 getSupportActionBar().hide();
                             }
                         }
                     });
        }
    }

    // Set the view into full screen mode.
    // Hide the navigation and system bars.
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void startImmersiveMode() {
        final View decorView = getWindow().getDecorView();
        // The non-sticky IMMERSIVE flag lets a user swipe bring the bars back; they stay visible
        // until this method sets the flags again.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        // hide nav bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // hide status bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    public void goFullScreen() {
        if (userPrefs.getBoolean(PREF_FULLSCREEN, true)) {
            isFullScreen = true;

            // KitKat and later use the immersive flags; older versions hide the action bar and
            // only dim the system bars with the low-profile flag.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                startImmersiveMode();
            } else {
                getSupportActionBar().hide();
                int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
                getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            }
        }
    }

    protected void exitFullscreenMode() {
        isFullScreen = false;

        final View decorView = getWindow().getDecorView();
        // Setting VISIBLE clears every system UI flag, which also undoes the low-profile mode used
        // before KitKat.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        // Show the action bar before KitKat
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            getSupportActionBar().show();
        }
    }

    /**
     * Locks the current orientation
     * and refreshes the menu.
     */
    @Override
    @UiThread
    public void lockCurrentOrientation() {
        // The superclass performs the lock, then the flag and the menu refresh swap in the unlock
        // item.
        super.lockCurrentOrientation();

        hasForceOrientation = true;
        supportInvalidateOptionsMenu();
    }

    /**
     * Unlocks the current forced orientation.
     */
    @UiThread
    protected void unlockForcedOrientation() {
        if (hasForceOrientation) {
            // UNSPECIFIED hands the orientation choice back to the system; the call is skipped
            // when no orientation is forced.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            hasForceOrientation = false;

            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Updates the action bar background
     * to make it transparent black.
     */
    protected void updateActionBar() {
        // Set the transparent black background to the action bar.
        mActionBarBackgroundDrawable = new ColorDrawable(Color.BLACK);
        // An alpha of 166 out of 255 makes the black background about 65% opaque.
        mActionBarBackgroundDrawable.setAlpha(166);
        getSupportActionBar().setBackgroundDrawable(mActionBarBackgroundDrawable);
        // Whenever the drawable invalidates itself, the callback sets it again as the action bar
        // background, which makes the bar redraw it.
        Drawable.Callback drawableCallback = new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                getSupportActionBar().setBackgroundDrawable(who);
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
            }
        };

        // The callback is attached only below API 17; later versions run without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mActionBarBackgroundDrawable.setCallback(drawableCallback);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            initImmersiveMode();
        }
    }

    // Key listener

    /**
     * Just wraps the key down event to handle
     * volume, page and D-Pad key events.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The superclass runs first, but its return value is discarded and the result is decided
        // below.
        super.onKeyDown(keyCode, event);

        boolean handled = true;

        if (!isOnLastPage) {
            // Get the key code and trigger the corresponding event.
            if ((hasVolumeKeysEnabled && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ||
                    keyCode == KeyEvent.KEYCODE_PAGE_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                    keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
                // Example: with volume navigation off, VOLUME_DOWN is not matched here, falls to
                // the else branch and returns false, so the system adjusts the volume as usual.
                nextPageClick(null);
            } else if ((hasVolumeKeysEnabled && keyCode == KeyEvent.KEYCODE_VOLUME_UP) ||
                    keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                    keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
                previousPageClick(null);
            } else {
                handled = false;
            }
        } else {
            // On the last page every key down is reported as unhandled and left to the default
            // processing.
            handled = false;
        }

        return handled;
    }

    /**
     * Just wraps the key up event to handle
     * back key event.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Navigation keys are also reported as handled on key up, so the system does not act on
        // the release of a key whose press already turned the page.
        super.onKeyUp(keyCode, event);

        boolean handled = true;

        // Get the key code and trigger the corresponding event.
        if (isOnLastPage) {
            // On the last page, releasing back calls onBackPressed, yet false is still returned.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
            }
            handled = false;
        } else {
            if ((hasVolumeKeysEnabled && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ||
                    keyCode == KeyEvent.KEYCODE_PAGE_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                    keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
                // Just do nothing.
            } else if ((hasVolumeKeysEnabled && keyCode == KeyEvent.KEYCODE_VOLUME_UP) ||
                    keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                    keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
                // Just do nothing.
            } else {
                // For keys that are not navigation keys, only back triggers an action, and the
                // event is reported as unhandled.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                }
                handled = false;
            }
        }

        return handled;
    }

    // Helpers

    @UiThread
    protected void hideProgressDialog() {
        // If dismiss throws, the exception is printed and the field keeps its reference.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Getters

    public boolean isNightMode() {
        return isNightMode;
    }
}
