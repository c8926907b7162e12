/*
 * Lets the user save a passage of a book as a snapshot with a comment. The caller passes the page
 * index, the passage as HTML and the book name as extras; afterViews shows them, and the validate
 * button hands everything to SnapshotHelper, which reports back through the ISnapshotListener
 * callbacks.
 */
package com.jalnotor.acr.android.activities;

import android.text.Html;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.comics.ISnapshotListener;
import com.jalnotor.acr.android.comics.SnapshotHelper;
import com.jalnotor.acr.android.models.Snapshot;
import com.jalnotor.acr.android.tools.UIHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_take_book_snapshot)
public class TakeBookSnapshotActivity extends ACRActivity implements ISnapshotListener {

    @ViewById EditText snapshotComment;
    @ViewById TextView bookName;
    @ViewById TextView snapshotText;

    @Bean SnapshotHelper snapshotHelper;

    private int pageIndex;

    public static final String INTENT_TEXT = "INTENT_TEXT";
    public static final String INTENT_BOOK_NAME = "INTENT_BOOK_NAME";
    public static final String INTENT_PAGE_INDEX = "INTENT_PAGE_INDEX";

    @AfterViews
    void afterViews() {
        // Page index and text are required; the book name is not checked, so it may be absent.
        if (getIntent().getExtras() != null
                && getIntent().hasExtra(INTENT_PAGE_INDEX)
                && getIntent().hasExtra(INTENT_TEXT)) {
            pageIndex = getIntent().getExtras().getInt(INTENT_PAGE_INDEX);
            String text = getIntent().getExtras().getString(INTENT_TEXT);
            String book = getIntent().getExtras().getString(INTENT_BOOK_NAME);

            getSupportActionBar().setTitle(R.string.take_a_snapshot);

            // The HTML is rendered into styled text for display.
            snapshotText.setText(Html.fromHtml(text));
            bookName.setText(book);
        } else {
            finish();
        }
    }

    @Click(R.id.validateSnapshotButton)
    void onValidateSnapshot() {
        // Reading the text back from the view gives the rendered passage without HTML tags, not
        // the original extra.
        snapshotHelper.saveBookSnapshot(TakeBookSnapshotActivity.this, bookName.getText().toString(), pageIndex, snapshotText.getText().toString(), snapshotComment.getText().toString());
    }

    /**
     * The annotation runs the callback on the UI thread, so the helper may invoke it from any
     * thread before the toast and finish.
     */
    @Override
    @UiThread
    public void onSnapshotCreated(Snapshot createdSnapshot) {
        UIHelper.toast(this, getString(R.string.snapshot_created));
        finish();
    }

    @Override
    @UiThread
    public void onSnapshotFailure(Exception e) {
        // On failure the activity stays open so the user can validate again.
        UIHelper.toast(this, getString(R.string.snapshot_wallpaper_error));
    }

}
