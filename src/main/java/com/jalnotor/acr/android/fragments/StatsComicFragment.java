/*
 * Fills a statistics card from the user's library and the current Parse user. At view setup it
 * picks a featured comic, shows the library size and the read totals, and starts loading that
 * comic's cover. Picasso passes the bitmap to a target held in a field, which shows it with a
 * fade-in. Palette then derives the card's background color from the cover off the UI thread.
 * Comics named in the Parse comic list are never chosen as the most read comic.
 */
package com.jalnotor.acr.android.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.api.parse.ParseComic;
import com.jalnotor.acr.android.api.parse.ParseHelper;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.ui.TopCropImageView;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

/**
 * Fragment managing the comic statistics card with the most read comic.
 */
@EFragment(R.layout.fragment_stats_comic)
public class StatsComicFragment extends AcrFragment {

    @ViewById TopCropImageView mostReadComicCover;
    @ViewById TextView featuredComicLabel;
    @ViewById TextView featuredComicReadCountLabel;
    @ViewById TextView featuredComicReadCount;
    @ViewById TextView featuredComicName;
    @ViewById TextView librarySize;
    @ViewById TextView readComicsCountLabel;
    @ViewById TextView readpagesCount;
    @ViewById View featuredComicReadLayout;
    @ViewById View mostReadComicLayout;
    @ViewById View layoutRoot;

    @AnimationRes(R.anim.fadein) Animation fadeInAnimation;

    /**
     * Held in a field so the target stays referenced while Picasso loads, since Picasso keeps
     * targets only weakly. Only a successful load reaches onCoverLoaded; a failure leaves the
     * cover view unchanged.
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
     * Display the comic with the higher read count, or the most recently read one if
     * no comic has been read. Set the different read count for the library.
     */
    @AfterViews
    void afterViews() {
        // maxRead starts at 0 and the comparison is strict, so a comic with readCount 0 is never
        // picked by the loop. With read counts 3, 5 and 5, the first comic with 5 wins.
        int maxRead = 0;
        Comic featuredComic = null;

        // We want to exclude the comics added from Parse
        Set<String> setAlreadyAddedComics = new HashSet<>();
        // When this list is null the exclusion set stays empty, so every library comic can be
        // featured.
        List<ParseComic> listParseComics = ParseHelper.getListParseComics();

        if (listParseComics != null) {
            for (final ParseComic comic : listParseComics) {
                setAlreadyAddedComics.add(comic.name);
            }
        }

        for (final Comic comic : DataContainer.getInstance().user.listComics) {
            if (!setAlreadyAddedComics.contains(comic.name) && comic.readCount > maxRead) {
                maxRead = comic.readCount;
                featuredComic = comic;
            }
        }

        ParseUser user = ParseUser.getCurrentUser();

        // First fallback when nothing qualifies: the last read comic. The label switches to
        // "recently read" even if that comic is also null.
        if (featuredComic == null) {
            featuredComic = DataContainer.getInstance().user.lastReadComic;
            featuredComicLabel.setText(R.string.recently_read);
        }

        // Second fallback is the first library comic, which still shows under the "recently read"
        // label.
        if (featuredComic == null && !DataContainer.getInstance().user.listComics.isEmpty()) {
            featuredComic = DataContainer.getInstance().user.listComics.get(0);
        }

        if (featuredComic != null) {
            featuredComicName.setText(featuredComic.name);
            loadComicCover(featuredComic);

            // maxRead stays 0 whenever either fallback was used, so the read-count row is hidden
            // in those cases.
            if (maxRead > 0) {
                featuredComicReadCountLabel.setText(featuredComic.name);
                featuredComicReadCount.setText(getString(R.string.stats_read_count, maxRead));
            } else {
                featuredComicReadLayout.setVisibility(View.GONE);
            }
        } else {
            // An empty library with no last read comic hides both the cover block and the
            // read-count row.
            mostReadComicLayout.setVisibility(View.GONE);
            featuredComicReadLayout.setVisibility(View.GONE);
        }

        librarySize.setText(Integer.toString(DataContainer.getInstance().user.listComics.size()));
        // These totals come from the current Parse user's stored fields, not from the local
        // comics, so they can differ from the library shown above.
        readComicsCountLabel.setText(Integer.toString(user.getInt("totalComicsRead")));
        readpagesCount.setText(Integer.toString(user.getInt("totalPagesRead")));
    }

    /**
     * Load the comic cover using picasso library. Specify the target to get notify
     * when the bitmap is loaded.
     *
     * @param featuredComic The most read comic of the library
     */
    private void loadComicCover(final Comic featuredComic) {
        Picasso.with(getActivity())
                .load(featuredComic.getCoverPath())
                .error(R.drawable.empty_cover)
                .into(comicTarget);
    }

    /**
     * Display the bitmap of the cover with a nice fade animation, and set the generated palette
     * as background color.
     *
     * @param bitmap The cover bitmap used as background
     */
    private void onCoverLoaded(final Bitmap bitmap) {
        // The cover can arrive after the fragment has left its activity, and this check skips the
        // view updates in that case.
        if (getActivity() != null) {
            mostReadComicCover.setImageBitmap(bitmap);
            mostReadComicCover.startAnimation(fadeInAnimation);

            // Any Exception or Error from palette generation is only logged, and the cover stays
            // displayed.
            try {
                if (bitmap != null) {
                    Palette.generateAsync(bitmap, new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(final Palette palette) {
                            palette.getDarkVibrantSwatch();
                            // The dark vibrant color is used when Palette finds one. Otherwise the
                            // accent color is used as the fallback.
                            layoutRoot.setBackgroundColor(palette.getDarkVibrantColor(
                                    layoutRoot.getContext().getResources().getColor(R.color.accentColor)));
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch(Error e) {
                e.printStackTrace();
            }
        }
    }

}
