/*
 * Shared base for reader pagers: it loads each page image with Picasso into a ZoomableImageView,
 * resets the zoom on success, and tints the activity's status bar with a color sampled from the
 * page. The load's transformation hands the decoded bitmap to Palette asynchronously, which stores
 * a dark vibrant color per position in a small LRU cache. setCurrentPageStatusBarColor applies a
 * cached color only when that position is the pager's current item, and it is called both after
 * the image load and after the palette finishes, so whichever ends last applies the color.
 */
package com.jalnotor.acr.android.adapters;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.util.LruCache;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.ReaderActivity;
import com.jalnotor.acr.android.tools.Strings;
import com.jalnotor.acr.android.tools.UIHelper;
import com.jalnotor.acr.android.ui.ZoomableImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;

public abstract class AbstractReaderAdapter extends PagerAdapter {

    protected static final int MAX_SIZE = 1920; /*The maximum size of the ImageView, helps with memory management*/

    protected ReaderActivity context;
    /**
     * Cleared after a successful load and set when a load fails on a file that does not exist.
     */
    protected boolean hasAlreadyRetryLoadingOnIOError = false;
    /**
     * Zoom level each page is reset to after loading; ComicPagerAdapter exposes a setter for it.
     */
    protected float defaultScale = 1f;

    /**
     * Maps page position to its palette color; only the 16 most recently used positions are kept,
     * so colors of pages further away are evicted and recomputed when those pages load again.
     */
    private LruCache<Integer, Integer> cachePaletteColors = new LruCache<Integer, Integer>(16);

    public AbstractReaderAdapter(ReaderActivity context) {
        this.context = context;
    }

    protected void loadViewImage(final int position, final ZoomableImageView zoomableImageView, final String currentPage) {
        if (!Strings.isNullOrEmpty(currentPage)) {
            Picasso picasso = Picasso.with(context);
            // Pages are bounded to 1920x1920 with aspect ratio kept, and StatusBarColorTransformation sees
            // the result.
            RequestCreator requestCreator = picasso.load(currentPage)
                    .resize(MAX_SIZE, MAX_SIZE)
                    .centerInside()
                    .transform(new StatusBarColorTransformation(position));
            // NO_STORE keeps full-size pages out of Picasso's memory cache, so each instantiation
            // decodes the page again and the transformation, and with it the palette, runs each
            // time.
            requestCreator.memoryPolicy(MemoryPolicy.NO_STORE);
            requestCreator.placeholder(R.drawable.loading)
                    .error(R.drawable.launcher_opacity);
            requestCreator.into(zoomableImageView, new Callback() {
                @Override
                public void onSuccess() {
                    // The callback can arrive after the activity or its pager is gone, in which
                    // case nothing is touched.
                    if (context == null || context.comicPager == null) {
                        return;
                    }
                    hasAlreadyRetryLoadingOnIOError = false;
                    updateImageViewScale(zoomableImageView);
                    setCurrentPageStatusBarColor(position);
                }

                @Override
                public void onError() {
                    File image = new File(currentPage);
                    Log.d("ACR", "Error when loading current page: " + currentPage + ". File exists: " + image.exists());
                    if (!image.exists() && !hasAlreadyRetryLoadingOnIOError) {
                        hasAlreadyRetryLoadingOnIOError = true;
                    }
                }
            });
        }
    }

    public void updateImageViewScale(ZoomableImageView zoomableImageView) {
        float scale = defaultScale;
        // The attacher is updated and rescaled only when the scale differs, e.g. a page left at
        // 2.5 after a pinch returns to a defaultScale of 1.0, focused at 0,0 and without
        // animation.
        if (zoomableImageView.getScale() != scale) {
            zoomableImageView.getAttacher().update();
            zoomableImageView.getAttacher().setScale(scale, 0, 0, false);
        }
    }

    protected void getBitmapColorForStatusBar(Bitmap bitmap, final int position) {
        Palette.generateAsync(bitmap, new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                int defaultColor = context.getResources().getColor(R.color.accentColor);
                // getDarkVibrantColor falls back to the accent color when the palette finds no
                // dark vibrant swatch, so each cached entry holds a color.
                int darkerColorToBlend = palette.getDarkVibrantColor(defaultColor);
                cachePaletteColors.put(position, darkerColorToBlend);
                setCurrentPageStatusBarColor(position);
            }
        });
    }

    public void setCurrentPageStatusBarColor(int position) {
        if (cachePaletteColors != null) {
            Integer darkerColorToBlend = cachePaletteColors.get(position);
            // Palette results arrive asynchronously, so the color is applied only if that page is
            // still current. A cached 0 is ignored, and so is a callback once the pager is gone.
            if (darkerColorToBlend != null && darkerColorToBlend != 0 && context != null && context.comicPager != null) {
                if (position == context.comicPager.getCurrentItem()) {
                    context.changeStatusBarColor(darkerColorToBlend);
                }
            }
        }
    }

    protected class StatusBarColorTransformation implements Transformation {
        private int position;

        public StatusBarColorTransformation(int position) {
            this.position = position;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            if (source != null) {
                // Palette generation runs asynchronously on this same bitmap, which is returned
                // unchanged.
                getBitmapColorForStatusBar(source, position);
            }
            return source;
        }

        @Override
        public String key() {
            // Picasso tells transformed results apart by this key, so it carries both the page
            // position and the orientation.
            return UIHelper.isInLandscape(context) ? "resize-landscape" + position : "resize" + position;
        }
    }
}
