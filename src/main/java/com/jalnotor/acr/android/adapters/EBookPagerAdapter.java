/*
 * Supplies pager pages for an EPUB book: an optional zoomable cover image, then one web view per
 * content resource, then an end slot that gets no view. Content pages are read and styled on a
 * background thread and then posted to the web view, where the HTML is loaded as base64 data with
 * a fade-in. A scroll offset given to setInitialScroll is applied to the next page displayed and
 * then cleared, and every later scroll change is written into the selected comic. The cover is
 * shown at once if its path is known; otherwise EbookManager_ is asked to load it, and
 * onCoverLoaded shows it when called.
 */
package com.jalnotor.acr.android.adapters;

import android.graphics.Point;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.ReaderActivity;
import com.jalnotor.acr.android.comics.EbookManager_;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.FileUtils;
import com.jalnotor.acr.android.tools.Strings;
import com.jalnotor.acr.android.tools.UIHelper;
import com.jalnotor.acr.android.ui.SwipingWebView;
import com.jalnotor.acr.android.ui.ZoomableImageView;
import com.jalnotor.acr.android.ui.ZoomableImageView_;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;

/**
 * EBook comic adapter
 */
public class EBookPagerAdapter extends AbstractReaderAdapter implements SwipingWebView.IScrollChangedListener {

    /*
    Statics
     */
    public static final String STYLE_HEADER = "<style type=\"text/css\">";
    /**
     * Closing tag for the CSS block that loadCurrentPage inserts before the page's closing head
     * tag.
     */
    public static final String STYLE_HEADER_CLOSE = "</style>";

    /*
     * Fields
     */
    private Comic comic;
    /**
     * Counts the cover slot too when hasCover is true, but not the end slot. Example: hasCover
     * with 5 gives getCount 6, so position 0 is the cover, positions 1 to 4 map to contents 0 to
     * 3, and position 5 is the end slot.
     */
    private int pagesCount = 0;
    private Animation fadeInAnimation;

    private boolean hasCover = false;

    /**
     * Vertical offset still to be applied; zero means none. It is consumed by the first
     * displayHtml call after it is set.
     */
    private int initialScroll = 0;

    /**
     * Holds the most recently built cover view, so that displayCover and onCoverLoaded can reach
     * it after instantiateItem returns.
     */
    private ZoomableImageView zoomableImageView;

    /**
     * Screen size in pixels, used as the cover's maximum width and height.
     */
    Point dimensions;

    private Book currentBook;

    /**
     * Resolved once here and applied later from a runnable posted to the web view.
     */
    private final int darkBackgroundColor;

    /**
     * Builds pages for an EPUB book. getCount adds the end slot to pagesCount. When hasCover is
     * true, position 0 shows the cover and content starts at position 1.
     */
    public EBookPagerAdapter(ReaderActivity context, Comic comic, Book currentBook, int pagesCount, boolean hasCover) {
        super(context);
        this.comic = comic;
        this.currentBook = currentBook;
        this.hasCover = hasCover;
        dimensions = UIHelper.getScreenDimensions(context);
        this.pagesCount = pagesCount;
        this.fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fadein);

        darkBackgroundColor = context.getResources().getColor(R.color.darkgrey);
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {

        View view = null;

        // The end slot, and every position while no comic is selected, adds nothing to the
        // container and returns null.
        if (position != getCount() - 1 && DataContainer.getInstance().selectedComic != null) {
            if (hasCover && position == 0) {
                // Display the cover as Zoomable image
                zoomableImageView = ZoomableImageView_.build(context);
                zoomableImageView.setMaxWidth(dimensions.x);
                zoomableImageView.setMaxHeight(dimensions.y);
                // Allows up to 5x zoom and sends zoom and middle-tap events to the reader
                // activity.
                zoomableImageView.getAttacher().setMaximumScale(5);
                zoomableImageView.getAttacher().setListener(context);
                zoomableImageView.getAttacher().setMiddleViewTapListener(context);
                zoomableImageView.setScale(1.0f);
                zoomableImageView.getAttacher().update();

                // In landscape the cover is cropped to fill the view rather than shown at the
                // default scale.
                if (UIHelper.isInLandscape(context)) {
                    zoomableImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                // Without a stored cover path the cover is requested and the view stays empty
                // until onCoverLoaded is called.
                if (Strings.isNullOrEmpty(comic.coverPath)) {
                    EbookManager_.getInstance_(context).loadCover(context, comic);
                }
                else {
                    displayCover();
                }

                view = zoomableImageView;
            }
            else {
                SwipingWebView webView = new SwipingWebView(context);

                // Shifts past the cover slot. Example: with a cover, position 3 reads contents
                // index 2; without one, it reads index 3.
                int pageIndex = hasCover ? position - 1 : position;
                loadCurrentPage(webView, pageIndex);
                view = webView;
            }

            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        return view;
    }

    /**
     * Picasso decodes the file asynchronously into whichever cover view is current.
     */
    private void displayCover() {
        File file = new File(comic.coverPath);
        Picasso.with(context).load(file).into(zoomableImageView);
    }

    /**
     * Position here is an index into the book's contents, not a pager position. Each call starts
     * its own thread, so pages load in parallel and finish in any order.
     */
    protected void loadCurrentPage(final SwipingWebView webView, final int position) {

        try {
            new Thread(new Runnable() {
                @Override
                public void run() {


                    try {
                        // Loading the current page
                        final Resource resource = currentBook.getContents().get(position);
                        InputStream ips = resource.getInputStream();

                        // Only XHTML resources are rendered; any other media type leaves the web
                        // view empty.
                        if (resource.getMediaType().toString().equals("application/xhtml+xml")) {
                            Log.d("ACR", "Loading HTML");
                            String html = FileUtils.readStream(ips);

                            StringBuilder styleBuilder = new StringBuilder();
                            styleBuilder.append(STYLE_HEADER);
                            styleBuilder.append("body {font-family: 'Roboto'; } h1,h2,h3 {font-family: 'Roboto Light', sans-serif-light; }");

                            // The background colour is posted because the web view must be changed
                            // on its UI thread; the CSS rule also darkens the page body itself.
                            if (context.isNightMode()) {
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.setBackgroundColor(darkBackgroundColor);
                                    }
                                });
                                styleBuilder.append("body{background:#414141; color: #fff;};");
                            }

                            styleBuilder.append(STYLE_HEADER_CLOSE);

                            // The CSS goes right before the closing head tag; HTML without one is
                            // loaded unstyled.
                            if (html.contains("</head>")) {
                                String css = styleBuilder.toString();
                                String[] headSplit = html.split("</head>");
                                html = headSplit[0] + css + "</head>" + headSplit[1];
                            }

                            // Encoded to match the "base64" encoding that displayHtml passes to
                            // loadData.
                            html = Base64.encodeToString(html.getBytes("UTF-8"), Base64.DEFAULT);

                            final String finalHtml = html;

                            // Loading is posted because the web view may only be touched on its UI
                            // thread.
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    displayHtml(webView, resource, finalHtml);
                                }
                            });
                        }
                    }
                    catch (Exception e) {
                        // Any read or parse failure is only printed, so the page stays blank.
                        e.printStackTrace();
                    }
                }
            }).

                    start();
        }
        catch (
                Exception e
                )

        {
            e.printStackTrace();
        }
    }

    protected void displayHtml(SwipingWebView webView, final Resource resource, final String html) {

        webView.loadData(html, "text/html; charset=utf-8", "base64");
        // Launch animation
        webView.startAnimation(fadeInAnimation);
        // Applied once and reset, so only the first page displayed after setInitialScroll gets the
        // offset.
        if (initialScroll != 0) {
            webView.setScrollY(initialScroll);
            initialScroll = 0;
        }

        // Registered after the initial scroll is set, so every later scroll change reaches
        // onScroll.
        webView.setScrollChangedListener(this);
    }

    /**
     * Does nothing until instantiateItem has built a cover view.
     */
    public void onCoverLoaded() {
        if (zoomableImageView != null) {
            displayCover();
        }
    }

    /**
     * Must be called before the target page is displayed to take effect.
     */
    public void setInitialScroll(int scroll) {
        initialScroll = scroll;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Cancels any pending Picasso load into a cover view that is being removed.
        if (object instanceof ImageView) {
            Picasso.with(context).cancelRequest((ImageView) object);
        }

        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pagesCount + 1; /*+1 for the end slot after the last page*/
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is its own view, so identity decides the match.
        return view == object;
    }

    @Override
    public void onScroll(int x, int y) {
        // Each scroll change overwrites the selected comic's sc with the new y; x is ignored.
        DataContainer.getInstance().selectedComic.sc = y;
    }
}
