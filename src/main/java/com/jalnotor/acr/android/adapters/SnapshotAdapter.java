/*
 * RecyclerView adapter showing snapshots as grid cells: an image loaded by Picasso from the
 * snapshot's local file path, captioned with its comment. Child views are found once in
 * onCreateViewHolder and passed into the holder. A click reports the cell's view and its bound
 * position to the listener, which may be null.
 */
package com.jalnotor.acr.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.interfaces.IRecyclerViewClickListener;
import com.jalnotor.acr.android.models.Snapshot;
import com.etsy.android.grid.util.DynamicHeightImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SnapshotAdapter extends RecyclerView.Adapter<SnapshotAdapter.ViewHolder> {

    /**
     * Kept only for its context, which Picasso needs in onBindViewHolder.
     */
    private LayoutInflater inflater;
    private List<Snapshot> listSnapshots;

    private IRecyclerViewClickListener clickListener;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Filled in by onCreateViewHolder rather than looked up by the holder itself.
         */
        DynamicHeightImageView snapshotImage;
        TextView snapshotName;

        public ViewHolder(View itemView, DynamicHeightImageView snapshotImage, TextView snapshotName) {
            super(itemView);
            this.snapshotImage = snapshotImage;
            this.snapshotName = snapshotName;
        }
    }

    public SnapshotAdapter(Context context, List<Snapshot> listSnapshots, IRecyclerViewClickListener listener) {
        inflater = LayoutInflater.from(context);
        this.listSnapshots = listSnapshots;
        this.clickListener = listener;
    }

    @Override public SnapshotAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gridview_snapshot, parent, false);

        DynamicHeightImageView snapshotImage = (DynamicHeightImageView)v.findViewById(R.id.snapshotImage);
        TextView snapshotText = (TextView)v.findViewById(R.id.snapshotName);

        ViewHolder vh = new ViewHolder(v, snapshotImage, snapshotText);
        return vh;
    }

    @Override public void onBindViewHolder(final ViewHolder holder, final int position) {

        Snapshot snapshot = getItem(position);
        // The caption is set before the image request, so it shows even when loading fails.
        holder.snapshotName.setText(snapshot.comment);

        try {
            String path = "file://" + snapshot.imagePath;
            Log.d("ACR", "Path: " + path);
            // Picasso loads asynchronously; only an exception thrown while starting the request
            // reaches the catch, where it is printed.
            Picasso.with(inflater.getContext()).load("file://" + snapshot.imagePath).into(holder.snapshotImage);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The position is captured at bind time, so the listener receives the position this cell
        // was last bound at.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(holder.itemView, position);
                }
            }
        });
    }

    @Override public int getItemCount() {
        return listSnapshots.size();
    }

    /**
     * The position must lie within the list; there is no bounds check.
     */
    public Snapshot getItem(int position) {
        return listSnapshots.get(position);
    }
}
