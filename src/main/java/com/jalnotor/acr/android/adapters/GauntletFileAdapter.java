/*
 * RecyclerView adapter that shows the files of one cloud account type as grid cells, each with a
 * name and an icon. Folders get a sync icon when gauntletHelper reports them as synchronized for
 * this cloud type. Files get an accent book icon when they are already in the library or in the
 * list of comics loaded from the cloud. Clicks and long clicks are forwarded to the listener,
 * which may be null. The file list is kept by reference, so getItemCount reflects changes to it
 * once the adapter is notified.
 */
package com.jalnotor.acr.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.api.gauntlet.GauntletHelper;
import com.jalnotor.acr.android.comics.ComicsManager;
import com.jalnotor.acr.android.tools.DataContainer;
import com.bingzer.android.driven.RemoteFile;

import java.util.List;

/**
 * Remote file adapter
 */
public class GauntletFileAdapter extends RecyclerView.Adapter<GauntletFileAdapter.ViewHolder> {

    private Context context;
    private List<RemoteFile> listFiles;
    /**
     * Highest position bound so far, starting at -1 before any bind.
     */
    private int previousItem = -1;
    private IRemoteFileEventsListener listener;

    /**
     * Passed with each folder to hasSynchronizedFolder, so the same folder can show differently
     * for another cloud type.
     */
    private GauntletHelper.CLOUD_TYPES cloudType;
    private GauntletHelper gauntletHelper;

    /**
     * Default constructor
     *
     * @param context       The context
     * @param listFiles     The files
     * @param listener      The remote file listener
     * @param cloudType     The cloud type
     * @param gauntletHelper The gauntlet Helper
     */
    public GauntletFileAdapter(Context context, List<RemoteFile> listFiles, IRemoteFileEventsListener listener, GauntletHelper.CLOUD_TYPES cloudType, GauntletHelper gauntletHelper) {
        this.context = context;
        this.listFiles = listFiles;
        this.listener = listener;
        this.cloudType = cloudType;
        this.gauntletHelper = gauntletHelper;
    }

    @Override
    public GauntletFileAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View view = LayoutInflater.from(context)
                .inflate(R.layout.gridview_gauntlet, parent, false);

        // create ViewHolder
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The position must lie within the list; getItem does no bounds check.
        final RemoteFile file = getItem(position);

        holder.fileName.setText(file.getName());
        // Every branch sets an icon, so a recycled holder never keeps the previous file's icon.
        if (file.isDirectory()) {
            if (gauntletHelper.hasSynchronizedFolder(cloudType, file)) {
                holder.fileImage.setImageResource(R.drawable.ic_folder_sync);
            }
            else {
                holder.fileImage.setImageResource(R.drawable.ic_file_folder);
            }
        }
        else {
            if (isComicAlreadyInCollection(file)) {
                holder.fileImage.setImageResource(R.drawable.ic_action_book_accent);
            }
            else {
                holder.fileImage.setImageResource(R.drawable.ic_action_book);
            }
        }

        // The selection mark is hidden on every bind.
        holder.fileSelection.setVisibility(View.GONE);
        // Listeners are replaced on each bind so a recycled holder reports the file now bound to
        // it, not the one it showed before.
        holder.itemView.setOnClickListener(null);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRemoteFileClick(v, file);
                }
            }
        });

        holder.itemView.setOnLongClickListener(null);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false when there is no listener, which leaves the long press unconsumed.
                boolean result = false;
                if (listener != null) {
                    listener.onRemoteFileLongClick(v, file);
                    result = true;
                }
                return result;
            }
        });

        // Only moves upward: binding position 2 after 7 leaves it at 7.
        if (position > previousItem) {
            previousItem = position;
        }
    }

    @Override
    public int getItemCount() {
        return listFiles.size();
    }

    public RemoteFile getItem(int position) {
        return listFiles.get(position);
    }

    /**
     * Checks the cleaned file name against library names and the raw file name against the
     * cloud-loaded list. Either match counts.
     */
    public boolean isComicAlreadyInCollection(RemoteFile file) {
        String name = file.getName();
        name = ComicsManager.cleanFileName(name);
        return DataContainer.getInstance().hasComicInLibraryByName(name)
               || DataContainer.getInstance().getListComicsLoadedFromCloud().contains(file.getName());

    }

    /**
     * Listener interface
     */
    public interface IRemoteFileEventsListener {
        /**
         * Receives the clicked cell's view and its remote file.
         */
        public void onRemoteFileClick(View v, RemoteFile file);

        public void onRemoteFileLongClick(View v, RemoteFile file);
    }

    /**
     * ViewHolder class
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Views are looked up once per holder, when it is created in onCreateViewHolder.
         */
        ImageView fileImage;
        ImageView fileSelection;
        TextView fileName;

        public ViewHolder(View itemView) {
            super(itemView);

            fileName = (TextView) itemView.findViewById(R.id.fileName);
            fileImage = (ImageView) itemView.findViewById(R.id.fileImage);
            fileSelection = (ImageView) itemView.findViewById(R.id.fileSelection);
        }
    }
}
