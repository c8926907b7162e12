package com.jalnotor.acr.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Navigation adapter
 */
public class NavigationAdapter extends BaseAdapter {

    /**
     * Thumbnail size in pixels handed to Picasso's resize; centerCrop needs both set.
     */
    private static final int THUMB_HEIGHT = 355;
    private static final int THUMB_WIDTH = 200;
    private String basePath;

    LayoutInflater inflater;
    List<String> listPages;

    public NavigationAdapter(Context context, String basePath, List<String> listPages) {
        inflater = LayoutInflater.from(context);
        this.listPages = listPages;
        this.basePath = basePath;
    }

    @Override
    public int getCount() {
        return listPages.size();
    }

    @Override
    public String getItem(int index) {
        // Out-of-range indexes return an empty string instead of throwing, so the path built in
        // getView then ends with the slash after basePath.
        return index >= 0 && index < listPages.size() ? listPages.get(index) : "";
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.gridview_navigation, null);
            viewHolder.navigationPageImage = (ImageView) convertView.findViewById(R.id.navigationPageImage);
            viewHolder.navigationPageLabel = (TextView) convertView.findViewById(R.id.navigationPageLabel);
            // Thumbnails are dimmed to half opacity once, when the cell is created; recycled cells
            // keep it.
            viewHolder.navigationPageImage.setAlpha(0.5f);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The label is the page string followed by position + 1, so position 0 reads as page 1.
        viewHolder.navigationPageLabel.setText(inflater.getContext().getString(R.string.page_) + (position + 1));

        String path = "file://" + basePath + "/" + getItem(position);

        Picasso.with(inflater.getContext()).load(path).centerCrop().placeholder(R.drawable.launcher_opacity).error(R.drawable.launcher_opacity).resize(THUMB_WIDTH, THUMB_HEIGHT).into(viewHolder.navigationPageImage);

        return convertView;
    }

    private static class ViewHolder {
        ImageView navigationPageImage;
        TextView navigationPageLabel;
    }
}
