/*
 * Pages a comic for the reader: each position before the last gets a ZoomableImageView capped to
 * the screen size, which is added to the pager, loaded through the base class, tagged "Page" plus
 * its position and registered on the event bus until destroyItem cancels its load, removes it and
 * unregisters it. The count is one more than the comic's page list, and that extra last position
 * gets no view. Page paths come from DataContainer's selected comic, while the count comes from
 * the comic passed in and is refreshed by notifyDataSetChanged.
 */
package com.jalnotor.acr.android.adapters;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalnotor.acr.android.activities.ComicActivity;
import com.jalnotor.acr.android.events.OttoBus_;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.UIHelper;
import com.jalnotor.acr.android.ui.ZoomableImageView;
import com.jalnotor.acr.android.ui.ZoomableImageView_;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ComicPagerAdapter extends AbstractReaderAdapter {

    private Comic comic;
    Point dimensions;
    /**
     * Cached size of comic.listPages; it is updated only in notifyDataSetChanged, so the adapter
     * must be notified after the page list changes.
     */
    private int pagesCount;

    public ComicPagerAdapter(ComicActivity comicActivity, Comic comic) {
        super(comicActivity);
        this.comic = comic;
        this.dimensions = UIHelper.getScreenDimensions(comicActivity);
        this.pagesCount = comic.listPages.size();
        Log.d("ACR", "Cover is " + comic.coverPath);
        // Both logs are diagnostics; File.list() gives null for a missing or unreadable folder,
        // logged as 0 files.
        File file = new File(comic.baseFilesFolderPath);
        String[] list = file.list();
        Log.d("ACR", "Files in folder: " + (list == null ? 0 : list.length));
    }

    @Override
    public View instantiateItem(ViewGroup viewGroup, final int position) {
        ZoomableImageView zoomableImageView = null;
        // The extra final position and a missing selected comic both return null, so no view is
        // added for them.
        if (position == getCount() - 1 || DataContainer.getInstance().selectedComic == null) {
            return zoomableImageView;
        }
        zoomableImageView = ZoomableImageView_.build(context);
        zoomableImageView.setMaxWidth(dimensions.x);
        zoomableImageView.setMaxHeight(dimensions.y);
        zoomableImageView.getAttacher().setMaximumScale(5.0f);
        zoomableImageView.getAttacher().setListener(context);
        zoomableImageView.getAttacher().setMiddleViewTapListener(context);
        zoomableImageView.setScale(defaultScale);
        zoomableImageView.getAttacher().update();
        if (UIHelper.isInLandscape(context)) {
            // In landscape, pages fill the view with CENTER_CROP; in portrait the view's own scale
            // type is kept.
            zoomableImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        viewGroup.addView(zoomableImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        String currentPage = DataContainer.getInstance().selectedComic.getComicPagePath(position);
        loadViewImage(position, zoomableImageView, currentPage);
        zoomableImageView.setTag("Page" + position);
        OttoBus_.getInstance_(context).registerToBus(zoomableImageView);
        return zoomableImageView;
    }

    protected Bitmap resizePageBitmap(Bitmap source, int position) {
        if (source == null) {
            return null;
        }
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int newHeight;
        int newWidth;
        // Wide sources take the screen height as their width, others take MAX_SIZE as their
        // height, keeping aspect ratio; e.g. on a 1080x1920 screen a 3000x2000 page becomes
        // 1920x1280 and a 2000x3000 page 1280x1920.
        if (sourceWidth > sourceHeight) {
            newWidth = dimensions.y;
            newHeight = sourceHeight * newWidth / sourceWidth;
        } else {
            newHeight = MAX_SIZE;
            newWidth = sourceWidth * newHeight / sourceHeight;
        }
        try {
            Bitmap bitmapResized = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
            // The source is recycled after scaling, so callers must not use it afterwards, unless
            // it already had the size and came back as the result. Any failure returns null.
            if (bitmapResized != source) {
                source.recycle();
            }
            getBitmapColorForStatusBar(bitmapResized, position);
            return bitmapResized;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int i, Object object) {
        ImageView imageView = (ImageView) object;
        Picasso.with(context).cancelRequest(imageView);
        viewGroup.removeView((View) object);
        OttoBus_.getInstance_(context).unregisterFromBus(object);
    }

    @Override
    public int getCount() {
        return pagesCount + 1; /*+1 for an extra page after the last one*/
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the view itself, so identity comparison matches them.
        return view == object;
    }

    public Point getDimensions() {
        return dimensions;
    }

    @Override
    public void notifyDataSetChanged() {
        this.pagesCount = comic.listPages.size();
        super.notifyDataSetChanged();
    }

    public void setDefaultScale(float defaultScale) {
        this.defaultScale = defaultScale;
    }
}
