/*
 * Feeds the library screen with one cell per comic, in either a grid or a list layout chosen once
 * from the pref_organization_listing preference at construction. Each bind fills title, cover,
 * favorite bubble, reading progress and read marker from the Comic, and wires click, favorite and
 * overflow actions to listeners that callers attach later through setClickListener and
 * setListener. Views are recycled through a ViewHolder kept in each view's tag, while the cover
 * ImageView's own tag remembers which path it shows so scrolling does not restart identical
 * Picasso loads. filterListComics replaces the backing list and refreshes.
 */
package com.jalnotor.acr.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.interfaces.IOverflowMenuOpened;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.FontManager;
import com.jalnotor.acr.android.tools.Strings;
import com.jalnotor.acr.android.tools.UIHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ComicAdapter extends BaseAdapter {

    /**
     * Preference key; true selects the list layout, false, the default, the grid.
     */
    public static final String PREF_ORGANIZATION_LISTING = "pref_organization_listing";

    Point screenSize;
    List<Comic> listComics = new ArrayList<Comic>();
    LayoutInflater inflater;
    IOverflowMenuOpened listener;
    IClickListener clickListener;
    /**
     * Read once in the constructor, so a changed preference takes effect only with a new adapter.
     */
    private boolean listingView = false;

    public ComicAdapter(Context context, List<Comic> listComics) {
        if (context != null) {
            // The context is cast to Activity to measure the screen; with a null context the list
            // stays empty and getCount returns 0.
            this.screenSize = UIHelper.getScreenDimensions((Activity) context);
            this.inflater = LayoutInflater.from(context);
            this.listComics = listComics;
            listingView = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ORGANIZATION_LISTING, false);
        }
    }

    @Override
    public int getCount() {
        return listComics.size();
    }

    @Override
    public Comic getItem(int position) {
        // Out-of-range positions and a null list give null instead of throwing; getView then
        // leaves that cell unbound.
        return (listComics == null || position < 0 || position >= listComics.size()) ? null : listComics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View currentView, ViewGroup parent) {
        ViewHolder viewHolder;
        View convertView = currentView;
        if (convertView == null) {
            if (listingView) {
                convertView = inflater.inflate(R.layout.listview_listing_comic, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.gridview_comic, parent, false);
            }
            viewHolder = new ViewHolder();
            viewHolder.comicIsFavorite = (ImageView) convertView.findViewById(R.id.comicIsFavorite);
            viewHolder.comicOverflowMenu = (ImageView) convertView.findViewById(R.id.comicOverflowMenu);
            viewHolder.comicTitle = (TextView) convertView.findViewById(R.id.comicTitle);
            viewHolder.comicProgressbar = (ProgressBar) convertView.findViewById(R.id.readingProgressBar);
            viewHolder.readIcon = convertView.findViewById(R.id.readIcon);
            viewHolder.comicTitle.setTypeface(FontManager.RobotoLight);
            View comicCover = convertView.findViewById(R.id.comicCover);
            // Only layouts containing a comicCover view get a cover; otherwise comicCover stays
            // null and cover loading is skipped.
            if (comicCover != null) {
                viewHolder.comicCover = (ImageView) comicCover;
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final Comic currentComic = getItem(position);
        if (currentComic != null) {
            viewHolder.comicTitle.setText(currentComic.name);
            if (viewHolder.comicCover != null) {
                if (!Strings.isNullOrEmpty(currentComic.coverPath)) {
                    String coverPath = currentComic.getCoverPath();
                    /*Avoid to load and reload the image when not necessary*/
                    Object tag = viewHolder.comicCover.getTag();
                    // The tag holds the path last requested for this ImageView; a recycled view
                    // that showed another comic has a different tag and reloads, one showing the
                    // same path keeps its image.
                    if (tag == null || !tag.toString().equals(coverPath)) {
                        // Cover size is a third of the screen width at a 9:16 ratio, e.g. a 1080
                        // px wide screen gives 360 by 640.
                        int width = screenSize.x / 3;
                        int height = width * 16 / 9;
                        Picasso.with(inflater.getContext())
                                .load(coverPath)
                                .resize(width, height)
                                .error(R.drawable.empty_cover)
                                .into(viewHolder.comicCover);
                        viewHolder.comicCover.setTag(coverPath);
                    }
                } else {
                    viewHolder.comicCover.setImageResource(R.drawable.empty_cover);
                    // Clearing the tag makes the next bind that has a cover load it into this
                    // view.
                    viewHolder.comicCover.setTag(null);
                }
            }

            if (currentComic.isAFavoriteOne) {
                viewHolder.comicIsFavorite.setImageResource(R.drawable.favorites_bubble);
            } else {
                viewHolder.comicIsFavorite.setImageResource(R.drawable.not_favorite_bubble);
            }
            // The progress bar appears only in grid mode and only while reading is in progress,
            // filled with getReadingProgress.
            if (currentComic.isReadingInProgress() && !listingView) {
                int readingProgress = currentComic.getReadingProgress();
                viewHolder.comicProgressbar.setVisibility(View.VISIBLE);
                viewHolder.comicProgressbar.setProgress(readingProgress);
            } else {
                viewHolder.comicProgressbar.setVisibility(View.GONE);
            }

            // The read marker shows once readCount is nonzero.
            if (currentComic.readCount == 0) {
                viewHolder.readIcon.setVisibility(View.GONE);
            } else {
                viewHolder.readIcon.setVisibility(View.VISIBLE);
            }

            // Without a click listener, this bind sets no click handler on the cell.
            if (clickListener != null) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickListener.onComicClick(view, currentComic);
                    }
                });
            }

            if (listingView) {
                // In list mode a long press shows the comic name in a toast.
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        UIHelper.toast(inflater.getContext(), currentComic.name);
                        return true;
                    }
                });
            }

            // Favorite and overflow handlers are bound on each call and check the listener at
            // click time, so setListener can be called after the cells exist.
            viewHolder.comicIsFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onFavoriteOpen(view, position, currentComic);
                    }
                }
            });

            viewHolder.comicOverflowMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onMenuOpen(view, position, currentComic);
                    }
                }
            });
        }
        return convertView;
    }

    public void filterListComics(List<Comic> listComics) {
        this.listComics = listComics;
        this.notifyDataSetChanged();
    }

    public boolean isListingView() {
        return listingView;
    }

    public void setListener(IOverflowMenuOpened listener) {
        this.listener = listener;
    }

    public void setClickListener(IClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private static class ViewHolder {
        ImageView comicCover;
        ImageView comicIsFavorite;
        ImageView comicOverflowMenu;
        TextView comicTitle;
        ProgressBar comicProgressbar;
        View readIcon;
    }

    /**
     * Callback for a tap on a whole cell, receiving the tapped Comic.
     */
    public interface IClickListener {
        public void onComicClick(View view, Comic comic);
    }
}
