/*
 * RecyclerView adapter that lists snapshots as text-only cells showing each snapshot's book text.
 * A click reports the cell's view and its bound position to the listener, which may be null. The
 * snapshot list is kept by reference, so getItemCount reflects changes to it once the adapter is
 * notified.
 */
package com.jalnotor.acr.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.interfaces.IRecyclerViewClickListener;
import com.jalnotor.acr.android.models.Snapshot;

import java.util.List;

public class SnapshotBookAdapter extends RecyclerView.Adapter<SnapshotBookAdapter.ViewHolder> {

    private List<Snapshot> listSnapshots;

    private IRecyclerViewClickListener clickListener;

    /**
     * Looks up the text view once, when the holder is created.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView snapshotText;

        public ViewHolder(View itemView) {
            super(itemView);
            snapshotText = (TextView) itemView.findViewById(R.id.snapshotText);
        }
    }

    public SnapshotBookAdapter(Context context, List<Snapshot> listSnapshots, IRecyclerViewClickListener listener) {
        this.listSnapshots = listSnapshots;
        this.clickListener = listener;
    }

    @Override public SnapshotBookAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gridview_book_snapshot, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override public void onBindViewHolder(final ViewHolder holder, final int position) {

        Snapshot snapshot = getItem(position);
        // Shows the book text, not the comment that SnapshotAdapter uses as its caption.
        holder.snapshotText.setText(snapshot.bookText);

        // A new listener is set on every bind, so a recycled holder reports the position it is now
        // bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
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
