/*
 * ListView adapter for market books that shows each book's title, summary, optional cover and a
 * read icon. Rows are recycled through a ViewHolder kept in the view's tag, so every field is set
 * again on each getView call. The cover is fetched with Picasso from the book's cover path. The
 * read icon appears when the library holds a comic whose name matches the book's title.
 */
package com.jalnotor.acr.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.api.ComicBookInfo.MarketBook;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.Strings;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MarketBookAdapter extends BaseAdapter {

    private Context context;

    private List<MarketBook> listBooks;

    public MarketBookAdapter(Context context, List<MarketBook> books) {
        this.context = context;
        this.listBooks = books;
    }

    @Override
    public int getCount() {
        return listBooks.size();
    }

    @Override
    public MarketBook getItem(int position) {
        return listBooks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A row is inflated only when there is none to recycle; its holder is stored in the tag so
        // later calls can skip findViewById.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.listview_market_page, null);

            viewHolder = new ViewHolder(convertView);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        MarketBook item = getItem(position);

        viewHolder.bookTitle.setText(item.title);
        viewHolder.bookSummary.setText(item.summary);
        // A cover is requested only when a path is set. Without one, a recycled row drops its
        // previous cover and any load still pending for it.
        if (!Strings.isNullOrEmpty(item.coverPath)){
            Picasso.with(context).load(item.coverPath).into(viewHolder.bookCover);
        }
        else {
            Picasso.with(context).cancelRequest(viewHolder.bookCover);
            viewHolder.bookCover.setImageDrawable(null);
        }
        // The title is compared with library names as it is; visibility is set in both branches
        // because recycled rows keep their old state.
        if (DataContainer.getInstance().hasComicInLibraryByName(item.title)){
            viewHolder.readIcon.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.readIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches the four child views of one row.
     */
    private static class ViewHolder {
        ImageView bookCover;
        ImageView readIcon;
        TextView bookTitle;
        TextView bookSummary;

        public ViewHolder(View v) {
            bookCover = (ImageView) v.findViewById(R.id.bookCover);
            readIcon = (ImageView) v.findViewById(R.id.readIcon);
            bookTitle = (TextView) v.findViewById(R.id.bookTitle);
            bookSummary = (TextView) v.findViewById(R.id.bookSummary);
        }
    }
}
