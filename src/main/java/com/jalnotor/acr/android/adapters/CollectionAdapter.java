/*
 * Backs a grid of comic collections: each cell shows the collection name, how many comics it
 * holds, a cover thumbnail and an overflow button that reports its position to the
 * IOverflowMenuOpened listener. Views are recycled through a ViewHolder stored in each view's tag,
 * and cells slide in from the bottom only while binding moves forward. filterCollections swaps the
 * backing list and refreshes the grid.
 */
package com.jalnotor.acr.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.interfaces.IOverflowMenuOpened;
import com.jalnotor.acr.android.models.ComicsCollection;
import com.jalnotor.acr.android.tools.FontManager;
import com.jalnotor.acr.android.tools.Strings;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CollectionAdapter extends BaseAdapter {

    List<ComicsCollection> listCollections;
    LayoutInflater inflater;
    IOverflowMenuOpened listener;
    private int thumbSize;
    /**
     * Position of the last cell bound; it starts at -1 so the very first cell animates.
     */
    private int lastPosition = -1;

    public CollectionAdapter(Context context, List<ComicsCollection> listCollections, IOverflowMenuOpened listener) {
        if (context != null) {
            this.inflater = LayoutInflater.from(context);
        }
        this.listCollections = listCollections;
        this.listener = listener;
        // Thumbnails are square, sized to the navigation item height dimension, so Picasso decodes
        // covers at cell size.
        this.thumbSize = (int) context.getResources().getDimension(R.dimen.comic_navigation_item_height);
    }

    @Override
    public int getCount() {
        return listCollections.size();
    }

    @Override
    public ComicsCollection getItem(int position) {
        return listCollections.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View currentView, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        // A new cell inflates the layout and caches its children in a ViewHolder; a recycled cell
        // reuses the holder from its tag, so every field below is set again for the new position.
        if (currentView == null) {
            viewHolder = new ViewHolder();
            currentView = inflater.inflate(R.layout.gridview_collection, null);
            viewHolder.collectionName = (TextView) currentView.findViewById(R.id.collectionName);
            viewHolder.collectionName.setTypeface(FontManager.RobotoLight);
            viewHolder.collectionDetails = (TextView) currentView.findViewById(R.id.collectionDetails);
            viewHolder.collectionCover = (ImageView) currentView.findViewById(R.id.collectionCover);
            viewHolder.collectionOverflowMenu = (ImageView) currentView.findViewById(R.id.collectionOverflowMenu);
            currentView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) currentView.getTag();
        }
        viewHolder.collectionName.setText(getItem(position).name);
        int collectionSize = getItem(position).getListComicsName().size();
        // Counts above one use the plural string and every other count the single-comic string, so
        // 0 reads with the singular text; the number is prepended to the resource text.
        if (collectionSize > 1) {
            viewHolder.collectionDetails.setText(collectionSize + inflater.getContext().getString(R.string._comic_s_in_the_collection));
        } else {
            viewHolder.collectionDetails.setText(collectionSize + inflater.getContext().getString(R.string.collection_single_comic));
        }
        if (!Strings.isNullOrEmpty(getItem(position).cover)) {
            String coverPath = getItem(position).cover;
            if (!coverPath.contains("file://")) {
                coverPath = "file://" + coverPath;
            }
            Picasso.with(inflater.getContext())
                    .load(coverPath)
                    .resize(thumbSize, thumbSize)
                    .centerCrop()
                    .into(viewHolder.collectionCover);
        } else {
            viewHolder.collectionCover.setImageResource(R.drawable.launcher_opacity);
        }

        // The listener is replaced on every bind so a recycled cell reports its current position;
        // the comic argument is null since the item is a collection.
        viewHolder.collectionOverflowMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMenuOpen(view, position, null);
            }
        });

        int animation = -1;
        // Only cells past the last bound position animate, e.g. scrolling down binds 5 after 4 and
        // plays plus_up_from_bottom, while scrolling back binds 3 after 8 and plays nothing.
        if (position > lastPosition) {
            animation = R.anim.plus_up_from_bottom;
        }
        if (animation > 0) {
            Animation itemAnimation = AnimationUtils.loadAnimation(inflater.getContext(), animation);
            currentView.startAnimation(itemAnimation);
        }
        lastPosition = position;

        return currentView;
    }

    public void filterCollections(List<ComicsCollection> listCollections) {
        this.listCollections = listCollections;
        this.notifyDataSetChanged();
    }

    private static class ViewHolder {
        ImageView collectionOverflowMenu;
        ImageView collectionCover;
        TextView collectionName;
        TextView collectionDetails;
    }
}
