package com.jalnotor.acr.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.jalnotor.acr.android.AcrApplication;
import com.jalnotor.acr.android.MainActivity;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.SnapshotDetailsActivity_;
import com.jalnotor.acr.android.activities.epub.SnapshotBookDetailsActivity_;
import com.jalnotor.acr.android.adapters.SnapshotAdapter;
import com.jalnotor.acr.android.adapters.SnapshotBookAdapter;
import com.jalnotor.acr.android.comics.SnapshotHelper;
import com.jalnotor.acr.android.interfaces.IRecyclerViewClickListener;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.models.Snapshot;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Fragment managing and displaying the snapshots.
 */
@EFragment(R.layout.fragment_snapshot)
public class SnapshotFragment extends DrawerFragment implements IRecyclerViewClickListener {

    /**
     * Matches the details activity's result in onActivityResult.
     */
    private static final int REQUEST_SNAPSHOT_DETAILS = 303;

    @ViewById
    TextView emptySnapshotsList;
    @ViewById
    RecyclerView snapshotGridview;
    @ViewById
    TextView purchaseSnapshotButton;

    private RecyclerView.LayoutManager layoutManager;

    private RecyclerView.Adapter snapshotAdapter;
    private List<Snapshot> listSnapshots;

    @Bean SnapshotHelper snapshotHelper;

    /**
     * Display the snapshots if the user can access them, otherwise show the purchase button.
     */
    @AfterViews
    void afterViews() {
        if (DataContainer.getInstance().canAccessSnapshots(getActivity())) {
            updateAdapter();
        } else {
            purchaseSnapshotButton.setVisibility(View.VISIBLE);
            emptySnapshotsList.setVisibility(View.GONE);
            snapshotGridview.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SNAPSHOT_DETAILS && resultCode == Activity.RESULT_OK) {
            // The list is rebuilt 100 ms later on this thread's looper, not inside the result
            // callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SnapshotFragment.this.updateAdapter();
                }
            }, 100);
        }
    }

    /**
     * Start the snapshot details activity to see the selected snapshot details and image.
     *
     * @param position The position to select in the list
     */
    protected void selectSnapshot(final int position) {
        int realPosition;

        // The position indexes listSnapshots. It must be the list behind the adapter currently
        // shown, which is why search replaces both together.
        Snapshot selectedSnapshot = listSnapshots.get(position);
        Intent snapshotDetailsIntent;

        // The detail screens take an index into the helper's own list, not the position in the
        // reversed or filtered display list. EPUB looks it up by publication date instead.
        realPosition = snapshotHelper.getSnapshotIndexByImagePath(selectedSnapshot.imagePath);

        if (AcrApplication.getAppType(getActivity()) == AcrApplication.APP_TYPE.EPUB) {
            snapshotDetailsIntent = SnapshotBookDetailsActivity_.intent(SnapshotFragment.this).get();
            realPosition = snapshotHelper.getSnapshotIndexByDate(selectedSnapshot.publicationDate);
        } else {
            snapshotDetailsIntent = SnapshotDetailsActivity_.intent(SnapshotFragment.this).get();
        }

        snapshotDetailsIntent.putExtra("INTENT_SNAPSHOT_INDEX", realPosition);
        // Started from the activity, so the result goes to the activity's onActivityResult. This
        // fragment only sees it if the activity forwards it.
        getActivity().startActivityForResult(snapshotDetailsIntent, REQUEST_SNAPSHOT_DETAILS);
    }

    /**
     * Start the payment flow to purchase the snapshot feature.
     */
    @Click(R.id.purchaseSnapshotButton)
    public void buySnapshot() {
        // There is no activity when the fragment is detached. The cast assumes the host is
        // MainActivity.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).buyItem("acr_snapshot");
        }
    }

    /**
     * No comic menu for snapshots.
     */
    @Override
    public void onMenuOpen(final View v, final int position, final Comic selectedComic) { }

    /**
     * Update the snapshot adapter with the catalog.
     * If the app is the EPUB one, use the other adapter designed for the google
     * play books background images.
     */
    @Override
    public void updateAdapter() {
        // Skipped when the fragment is not attached, for example when the delayed refresh runs
        // after the user has left.
        if (getActivity() != null && !isDetached()) {
            int columnsCount = getResources().getInteger(R.integer.snapshot_columns_count);
            listSnapshots = snapshotHelper.getSnapshots();
            // Copying first means the reverse below only reorders this copy, never the helper's
            // list.
            listSnapshots = new ArrayList<>(listSnapshots);

            Collections.reverse(listSnapshots);

            if (AcrApplication.getAppType(getActivity()) == AcrApplication.APP_TYPE.EPUB) {
                snapshotAdapter = new SnapshotBookAdapter(getActivity(), listSnapshots, this);
                // EPUB uses one column fewer than configured, for example 3 becomes 2.
                // StaggeredGridLayoutManager needs at least one span, so the resource must be at
                // least 2 here.
                columnsCount--;
            } else {
                snapshotAdapter = new SnapshotAdapter(getActivity(), listSnapshots, this);
            }

            layoutManager = new StaggeredGridLayoutManager(columnsCount, StaggeredGridLayoutManager.VERTICAL);
            snapshotGridview.setLayoutManager(layoutManager);
            snapshotGridview.setAdapter(snapshotAdapter);

            // Exactly one of the empty text and the grid is visible.
            if (snapshotAdapter.getItemCount() == 0) {
                emptySnapshotsList.setVisibility(View.VISIBLE);
                snapshotGridview.setVisibility(View.GONE);
            } else {
                emptySnapshotsList.setVisibility(View.GONE);
                snapshotGridview.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reinit the search and update the adapter to display the default stuff first.
     */
    @Override
    public void reinitSearch() {
        updateAdapter();
    }

    /**
     * Search the snapshots by comic name or comment according to the search term.
     * The search term can't be shorter than 3 chars.
     *
     * @param term The search term
     */
    @Override
    public void searchThroughComics(final String term) {
        // Only terms of 3 or more characters filter the list. A shorter or empty term restores the
        // full list, but only once an adapter exists.
        if (!Strings.isNullOrEmpty(term)
                && term.length() > 2
                && snapshotHelper != null) {
            // Lowercasing with Locale.US keeps matching independent of the device locale.
            String lowerTerm = term.toLowerCase(Locale.US);
            List<Snapshot> listResults = new ArrayList<>();

            for (Snapshot snapshot : snapshotHelper.getSnapshots()) {

                // Both comicName and comment must be non-null.
                if (snapshot.comicName.toLowerCase(Locale.US).contains(lowerTerm)
                        || snapshot.comment.toLowerCase(Locale.US).contains(lowerTerm)) {
                    listResults.add(snapshot);
                }
            }

            // Keep the selection in sync with the displayed results
            listSnapshots = listResults;
            // Results keep the helper's order without reversing, in the program's adapter.
            snapshotAdapter = AcrApplication.getAppType(getActivity()) == AcrApplication.APP_TYPE.EPUB
                    ? new SnapshotBookAdapter(getActivity(), listResults, this) : new SnapshotAdapter(getActivity(), listResults, this);
            snapshotGridview.setAdapter(snapshotAdapter);
        } else if (snapshotAdapter != null) {
            updateAdapter();
        }
    }

    /**
     * Handle the clicks on the list to open the selected snapshot details.
     *
     * @param v The view clicked
     * @param position The position
     */
    @Override
    public void onItemClick(final View v, final int position) {
        selectSnapshot(position);
    }

}
