/*
 * Shows one saved text snapshot from a book, chosen by its position in the snapshot helper's list,
 * and lets the user share or delete it from the action bar. afterViews resolves the snapshot once
 * the views are bound and stores it in selectedSnapshot, which the display, share and delete paths
 * all read afterwards. If the index extra or the list entry is missing, the activity closes before
 * anything is shown.
 */
package com.jalnotor.acr.android.activities.epub;

import android.content.Intent;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.ACRActivity;
import com.jalnotor.acr.android.comics.SnapshotHelper;
import com.jalnotor.acr.android.models.Snapshot;
import com.jalnotor.acr.android.tools.FontManager;
import com.jalnotor.acr.android.tools.UIHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_book_snapshot_details)
@OptionsMenu(R.menu.activity_snapshot_details)
public class SnapshotBookDetailsActivity extends ACRActivity {

    /**
     * Intent extra key holding an int position into snapshotHelper.getSnapshots(); without it the
     * activity finishes at once.
     */
    public static final String INTENT_SNAPSHOT_INDEX = "INTENT_SNAPSHOT_INDEX";

    @Bean
    SnapshotHelper snapshotHelper;

    @ViewById
    LinearLayout snapshotInfoLayout;
    @ViewById
    TextView snapshotText;
    @ViewById
    TextView snapshotComment;
    @ViewById
    TextView snapshotComicName;

    private Snapshot selectedSnapshot;

    @AfterViews
    public void afterViews() {
        if (!getIntent().hasExtra(INTENT_SNAPSHOT_INDEX)) {
            finish();
        } else {
            int snapshotIndex = getIntent().getExtras().getInt(INTENT_SNAPSHOT_INDEX);
            // The extra is a list position, not an identifier, so it must match the helper's
            // current list order; a null entry at that position also closes the activity.
            selectedSnapshot = snapshotHelper.getSnapshots().get(snapshotIndex);
            if (selectedSnapshot == null) {
                finish();
            } else {
                displaySnapshot();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu resource declares a wallpaper action that this screen removes each time the
        // menu is prepared, leaving delete and share.
        menu.removeItem(R.id.action_snapshot_wallpaper);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_snapshot_delete) {
            deleteSnapshot();
        } else if (item.getItemId() == R.id.action_snapshot_share) {
            shareSnapshot();
        }
        // Every item, handled here or not, is still passed to the superclass and its result
        // returned.
        return super.onOptionsItemSelected(item);
    }

    private void shareSnapshot() {
        if (selectedSnapshot != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, selectedSnapshot.comicName);
            // The shared text is the stored bookText unchanged with the snapshot_share_complete
            // string appended; the comic name serves as both subject and chooser title.
            shareIntent.putExtra(Intent.EXTRA_TEXT, selectedSnapshot.bookText + getString(R.string.snapshot_share_complete));
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, selectedSnapshot.comicName));
        }
    }

    private void deleteSnapshot() {
        snapshotHelper.removeSnapshot(selectedSnapshot);
        UIHelper.toast(this, getString(R.string.snapshot_delete_success));
        // RESULT_OK tells the activity that started this one that the snapshot was removed before
        // this screen closes.
        setResult(RESULT_OK);
        finish();
    }

    private void displaySnapshot() {
        snapshotComment.setTypeface(FontManager.RobotoLight);
        // bookText is parsed as HTML, whereas the comment and comic name are set as plain text.
        snapshotText.setText(Html.fromHtml(selectedSnapshot.bookText));
        snapshotComment.setText(selectedSnapshot.comment);
        snapshotComicName.setText(selectedSnapshot.comicName);
        getSupportActionBar().setTitle(selectedSnapshot.comicName);
    }
}
