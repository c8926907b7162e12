package com.jalnotor.acr.android.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.comics.SnapshotHelper;
import com.jalnotor.acr.android.comics.SnapshotHelper_;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.models.ComicsCollection;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.UIHelper;
import com.jalnotor.acr.android.ui.TopCropImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Fragment displaying the most read collection in the user library.
 */
@EFragment(R.layout.fragment_stats_collection)
public class StatsCollectionFragment extends AcrFragment {

    @ViewById TextView mostReadCollection;
    @ViewById TextView mostReadCollectionCount;
    @ViewById TextView takenSnapshotsCount;
    @ViewById TopCropImageView collectionCover;
    @ViewById View layoutRoot;

    /**
     * Kept in a field because Picasso holds only a weak reference to a Target.
     */
    Target comicTarget = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
            onCoverLoaded(bitmap);
        }

        @Override
        public void onBitmapFailed(final Drawable errorDrawable) { }

        @Override
        public void onPrepareLoad(final Drawable placeHolderDrawable) { }
    };

    /**
     * Hide the layout until the featured collection is loaded.
     */
    @AfterViews
    void afterViews() {
        // The layout stays hidden if displayUi finds no collection.
        layoutRoot.setVisibility(View.GONE);

        loadFeaturedCollection();
    }

    /**
     * Get the collection with the higher read count by iterating through them.
     */
    @Background
    protected void loadFeaturedCollection() {
        // The first collection is the default, so when every read count is 0 it is shown with a
        // count of 0.
        ComicsCollection featuredCollection = null;
        int comicsReadInFeaturedCollection = 0;

        // Runs on a background thread because of @Background.
        for (final ComicsCollection collection : DataContainer.getInstance().user.listCollections) {
            if (featuredCollection == null) {
                featuredCollection = collection;
            }

            int readCount = 0; // Total read count for the current collection

            for (final String comicName : collection.getListComicsName()) {
                Comic comic = DataContainer.getInstance().getComicByName(comicName);

                // Names that match no library comic add nothing to the count.
                if (comic != null) {
                    readCount += comic.readCount;
                }
            }

            // The strict comparison keeps the earlier collection on ties. For example, counts 4,
            // 7, 7 pick the second collection.
            if (comicsReadInFeaturedCollection < readCount) {
                comicsReadInFeaturedCollection = readCount;
                featuredCollection = collection;
            }
        }

        // displayUi is @UiThread, so the views are only touched on the main thread.
        displayUi(featuredCollection, comicsReadInFeaturedCollection);
    }

    /**
     * Display the collection name and its readcount. Load the snapshot count too.
     * The cover of the collection is loaded to be used as background.
     */
    @UiThread
    protected void displayUi(final ComicsCollection collection, final int readCount) {
        // No collection in the library, or the page has left its screen: keep the layout hidden
        if (collection == null || getActivity() == null) {
            return;
        }

        mostReadCollection.setText(collection.name);
        mostReadCollectionCount.setText(Integer.toString(readCount));

        SnapshotHelper snapshotHelper = SnapshotHelper_.getInstance_(getActivity());
        int snapshotCount = snapshotHelper.getSnapshots().size();
        takenSnapshotsCount.setText(Integer.toString(snapshotCount));

        // The cover is scaled to the screen width and the tile height, then center-cropped.
        Picasso.with(getActivity())
                .load(collection.cover)
                .error(R.drawable.empty_cover)
                .centerCrop()
                .resize(UIHelper.getScreenDimensions(getActivity()).x,
                        (int) getResources().getDimension(R.dimen.comic_tile_total_height))
                .into(comicTarget);

        layoutRoot.setVisibility(View.VISIBLE);
    }

    /**
     * Display the collection cover and use it to generate a palette that set the color
     * of the layout as background.
     *
     * @param bitmap
     */
    private void onCoverLoaded(final Bitmap bitmap) {
        collectionCover.setImageBitmap(bitmap);

        if (bitmap != null) {
            try {
                // Falls back to accentColor when the cover has no dark vibrant swatch.
                Palette.generateAsync(bitmap, new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(final Palette palette) {
                        palette.getDarkVibrantSwatch();
                        layoutRoot.setBackgroundColor(palette.getDarkVibrantColor(
                                layoutRoot.getContext().getResources().getColor(R.color.accentColor)));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }
}
