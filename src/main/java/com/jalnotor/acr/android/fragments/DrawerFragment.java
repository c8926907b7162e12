/*
 * Base class for the drawer screens that list comics or collections. It declares the refresh and
 * search hooks each subclass implements, and holds behaviour they share. On resume it closes a
 * reading session left in DataContainer.selectedComic: it records the access time, syncs the comic
 * to Parse, clears the selection and page index, saves the library, disconnects casting and
 * refreshes the list. Toggling a favorite or changing a read count likewise saves through the
 * parent activity and refreshes.
 */
package com.jalnotor.acr.android.fragments;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.jalnotor.acr.android.MainActivity;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.ComicActivity;
import com.jalnotor.acr.android.api.cast.CastHelper;
import com.jalnotor.acr.android.api.parse.ParseHelper;
import com.jalnotor.acr.android.interfaces.IOverflowMenuOpened;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.DataContainer;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.res.AnimationRes;

@EFragment
public abstract class DrawerFragment extends AcrFragment implements IOverflowMenuOpened {

    @AnimationRes(R.anim.show_fab)
    Animation showFabAnimation;

    @Override
    public void onResume() {
        super.onResume();

        // Returning from a comic: record the access and reset the reading state
        if (DataContainer.getInstance().selectedComic != null) {
            DataContainer.getInstance().selectedComic.lastAccessDate = System.currentTimeMillis();

            ParseHelper.updateParseComic(DataContainer.getInstance().selectedComic);

            // Clearing the selection means this block runs only on the first resume after a comic
            // was opened.
            DataContainer.getInstance().selectedComic = null;
            ComicActivity.currentPageIndex = 0;

            getParentActivity().saveLibraryInBackground();
            CastHelper.tryToDisconnect();
            updateAdapter();
        }
    }

    public abstract void updateAdapter();

    public abstract void reinitSearch();

    public abstract void searchThroughComics(String query);

    @Override
    protected MainActivity getParentActivity() {
        // The host is assumed to be a MainActivity. Any other host makes this cast throw
        // ClassCastException.
        return ((MainActivity) getActivity());
    }

    public void selectComic(Comic selectedComic, View view) {
        // getActivity returns null while the fragment is detached, and then the selection is
        // ignored.
        if (getActivity() != null) {
            getParentActivity().selectComic(selectedComic, view);
        }
    }

    @Override
    public void onFavoriteOpen(View v, int position, Comic selectedComic) {
        // The flag is flipped through the parent activity and then read back to pick the icon. The
        // running animation is cleared before the show animation is replayed.
        getParentActivity().changeComicFavoriteState(selectedComic, !selectedComic.isAFavoriteOne);
        ParseHelper.updateParseComic(selectedComic);

        v.clearAnimation();

        if (selectedComic.isAFavoriteOne) {
            ((ImageView) v).setImageResource(R.drawable.favorites_bubble);
        } else {
            ((ImageView) v).setImageResource(R.drawable.not_favorite_bubble);
        }

        v.startAnimation(showFabAnimation);
    }

    /**
     * A readCount of 0 means unread; markAsRead below sets it to 1.
     */
    protected void reinitComicReadCount(Comic selectedComic) {
        selectedComic.readCount = 0;

        getParentActivity().saveLibraryInBackground();
        updateAdapter();
    }

    protected void markAsRead(Comic selectedComic) {
        selectedComic.readCount = 1;

        getParentActivity().saveLibraryInBackground();
        updateAdapter();
    }
}
