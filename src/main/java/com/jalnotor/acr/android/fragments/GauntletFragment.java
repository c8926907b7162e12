/*
 * Shows a grid of six sync cards and turns a tap into the matching SyncActivity launch.
 * GauntletAdapter draws each card from its position, and selectSyncItem maps the same positions to
 * actions, so the two position tables must stay in the same order. Positions 0 to 4 each open one
 * cloud source, and position 5 starts a folder sync for every cloud type that has folders marked.
 * Without Gauntlet access only the ComicStreamer card opens; a tap on any other card leads to the
 * purchase flow in the parent activity.
 */
package com.jalnotor.acr.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.SyncActivity;
import com.jalnotor.acr.android.activities.SyncActivity_;
import com.jalnotor.acr.android.api.gauntlet.GauntletHelper;
import com.jalnotor.acr.android.api.gauntlet.GauntletHelper_;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.NetworkHelper;
import com.jalnotor.acr.android.tools.UIHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_gauntlet)
public class GauntletFragment extends DrawerFragment {

    /**
     * Request code that ties a folder-sync result back to onActivityResult; it is only compared
     * for equality.
     */
    private static final int REQUEST_FOLDERS_SYNC = 2002;

    @ViewById
    GridView syncListview;

    GauntletAdapter adapter;

    @AfterViews
    void afterViews() {
        // The adapter needs a context for its inflater, so it is built here once the views and the
        // activity are available.
        adapter = new GauntletAdapter(getActivity());
        syncListview.setAdapter(adapter);

        syncListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectSyncItem(position);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful folder sync counts; cancelled syncs and results for other request
        // codes get nothing beyond the super call.
        if (requestCode == REQUEST_FOLDERS_SYNC && resultCode == Activity.RESULT_OK) {
            onFolderSynchronized();
        }
    }


    private void selectSyncItem(int position) {
        // Position-to-action map, matching GauntletAdapter.getView: 0 Drive, 1 Dropbox, 2
        // ComicStreamer, 3 Box, 4 OneDrive, and anything else (position 5) syncs all marked
        // folders.
        if (DataContainer.getInstance().canAccessGauntlet(getActivity())) {
            if (position == 0) {
                onDriveCardClick();
            } else if (position == 1) {
                onDropboxCardClick();
            } else if (position == 2) {
                onComicStreamerClick();
            } else if (position == 3) {
                onBoxClick();
            } else if (position == 4) {
                onOnedriveClick();
            } else {
                synchronizeFolders();
            }
        } else {
            // ComicStreamer stays usable without Gauntlet access; a tap on any other card, such as
            // position 0, calls buyGauntlet instead.
            if (position == 2) {
                onComicStreamerClick();
            } else {
                getParentActivity().buyGauntlet();
            }
        }
    }

    @Override
    public void updateAdapter() {

    }

    @Override
    public void reinitSearch() {

    }

    @Override
    public void searchThroughComics(String query) {

    }

    @Override
    public void onMenuOpen(View v, int position, Comic selectedComic) {

    }


    private void synchronizeFolders() {
        try {
            // Warns when Wi-Fi is off while a connection exists, so the sync would run over
            // another network such as mobile data; any exception here is only printed and the sync
            // still goes ahead.
            WifiManager wifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            if (!wifi.isWifiEnabled() && NetworkHelper.isConnected(getActivity()))
                UIHelper.toast(getActivity(), getString(R.string.sync_wifi_warning));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // One sync per cloud type that has folders marked.
        for (GauntletHelper.CLOUD_TYPES cloudType : GauntletHelper_.getInstance_(getActivity()).getListSynchronizedFolders().keySet()) {
            // Each launch carries INTENT_SYNC_FOLDER plus the cloud type name and uses
            // REQUEST_FOLDERS_SYNC so its result can be matched; with no marked folders the key
            // set is empty and nothing starts.
            Intent mainIntent = SyncActivity_.intent(getActivity()).get();
            mainIntent.putExtra(SyncActivity.INTENT_SYNC_FOLDER, true);
            mainIntent.putExtra(SyncActivity.INTENT_CLOUD_TYPE, cloudType.toString());
            getActivity().startActivityForResult(mainIntent, REQUEST_FOLDERS_SYNC);
        }
    }

    private void onFolderSynchronized() {
    }

    void onDriveCardClick() {
        // Drive opens SyncActivity with no cloud type extra, while every other card sets one.
        SyncActivity_.intent(getActivity()).start();
    }

    private void onDropboxCardClick() {
        Intent mainIntent = SyncActivity_.intent(getActivity()).get();
        // The cloud type travels as the enum's string form, so SyncActivity receives a name rather
        // than the enum value.
        mainIntent.putExtra(SyncActivity.INTENT_CLOUD_TYPE, GauntletHelper.CLOUD_TYPES.DROPBOX.toString());
        startActivity(mainIntent);
    }

    private void onComicStreamerClick() {
        Intent mainIntent = SyncActivity_.intent(getActivity()).get();
        mainIntent.putExtra(SyncActivity.INTENT_CLOUD_TYPE, GauntletHelper.CLOUD_TYPES.COMICSTREAMER.toString());
        startActivity(mainIntent);
    }

    private void onBoxClick() {
        Intent mainIntent = SyncActivity_.intent(getActivity()).get();
        mainIntent.putExtra(SyncActivity.INTENT_CLOUD_TYPE, GauntletHelper.CLOUD_TYPES.BOX.toString());
        startActivity(mainIntent);
    }

    private void onOnedriveClick() {
        Intent mainIntent = SyncActivity_.intent(getActivity()).get();
        mainIntent.putExtra(SyncActivity.INTENT_CLOUD_TYPE, GauntletHelper.CLOUD_TYPES.ONEDRIVE.toString());
        startActivity(mainIntent);
    }

    /**
     * Fixed six-card adapter with no backing data; every card is built from its position alone.
     */
    private static class GauntletAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public GauntletAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public Object getItem(int position) {
            // There is no item object, so callers must work from the position, as selectSyncItem
            // does.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            // A recycled view gets this position's image and title below.
            if (convertView == null) {
                // Inflating with a null parent means the card root's layout attributes are not
                // resolved against the grid.
                convertView = inflater.inflate(R.layout.view_sync_card, null);
            }

            TextView ressourceTitle = (TextView) convertView.findViewById(R.id.syncCardTitle);
            ImageView ressourceImage = (ImageView) convertView.findViewById(R.id.syncCardImage);

            if (position == 0) {
                ressourceImage.setImageResource(R.drawable.sync_card_drive);
                ressourceTitle.setText(R.string.sync_import_drive);
            } else if (position == 1) {
                ressourceImage.setImageResource(R.drawable.dropbox);
                ressourceTitle.setText(R.string.sync_import_dropbox);
            } else if (position == 2) {
                ressourceImage.setImageResource(R.drawable.ic_action_book_accent);
                ressourceTitle.setText(R.string.sync_comicstreamer);
            } else if (position == 3) {
                ressourceImage.setImageResource(R.drawable.box_white);
                ressourceTitle.setText(R.string.sync_box);
            } else if (position == 4) {
                ressourceImage.setImageResource(R.drawable.onedrive);
                ressourceTitle.setText(R.string.sync_onedrive);
            } else {
                ressourceImage.setImageResource(R.drawable.ic_folder_sync);
                ressourceTitle.setText(R.string.sync_folder_sync_all);
            }
            return convertView;
        }

    }
}
