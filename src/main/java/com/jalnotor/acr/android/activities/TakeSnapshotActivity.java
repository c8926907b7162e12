/*
 * Lets the user crop part of the current comic page and save it as a snapshot with a comment.
 * afterViews reads the page index and starts loadImage in the background, which fetches that page
 * of DataContainer's selected comic synchronously through Picasso and hands the bitmap to
 * onBitmapLoaded on the UI thread. The validate menu item crops the image into croppedImage, then
 * a dialog collects the comment and publishSnapshot passes both to SnapshotHelper, whose listener
 * callbacks close or keep the activity. The selected comic must stay set throughout, and onResume
 * finishes the activity when it is gone.
 */
package com.jalnotor.acr.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.comics.ISnapshotListener;
import com.jalnotor.acr.android.comics.SnapshotHelper;
import com.jalnotor.acr.android.models.Snapshot;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.UIHelper;
import com.edmodo.cropper.CropImageView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_take_snapshot)
@OptionsMenu(R.menu.activity_take_snapshot)
public class TakeSnapshotActivity extends ACRActivity implements ISnapshotListener {

    @ViewById CropImageView cropImageView;

    private int pageIndex;
    /**
     * Holds the crop between validateCropping and the dialog button click that publishes it.
     */
    Bitmap croppedImage;

    @Bean SnapshotHelper snapshotHelper;

    public static final String INTENT_PAGE_INDEX = "INTENT_PAGE_INDEX";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fixing the orientation before the window is created keeps rotation from recreating the
        // activity mid-crop.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
    }


    @AfterViews
    void afterViews() {
        if (getIntent().getExtras() != null) {
            // A missing page index extra reads as 0, the first page.
            pageIndex = getIntent().getExtras().getInt(INTENT_PAGE_INDEX);
            getSupportActionBar().setTitle(R.string.take_a_snapshot);
            cropImageView.setGuidelines(CropImageView.DEFAULT_GUIDELINES);
            loadImage();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page load, the dialog title and the publish step all read selectedComic, so the
        // activity cannot continue without it.
        if (DataContainer.getInstance().selectedComic == null)
            finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_validate)
            validateCropping();
        return super.onOptionsItemSelected(item);
    }

    @Background
    protected void loadImage() {
        try {
            String currentPage = DataContainer.getInstance().selectedComic.getComicPagePath(pageIndex);
            Log.d("ACR", "Current page path is " + currentPage);

            Picasso picasso = Picasso.with(this);
            RequestCreator creator = picasso.load(currentPage);
            creator.memoryPolicy(MemoryPolicy.NO_STORE).placeholder(R.drawable.loading).error(R.drawable.launcher_opacity);
            // get loads synchronously and may not run on the main thread, which is why this method
            // is @Background; NO_STORE keeps the full page out of Picasso's memory cache.
            onBitmapLoaded(creator.get());
        } catch (Exception e) {
            // Any failure, including a null selected comic, closes the activity.
            finish();
        }
    }

    @UiThread
    protected void onBitmapLoaded(Bitmap bitmap) {
        // A null bitmap also closes the activity, after an error toast.
        if (bitmap != null) {
            displayProgressBar(false);
            cropImageView.setImageBitmap(bitmap);
        } else {
            displayProgressBar(false);
            UIHelper.toast(this, getString(R.string.snapshot_wallpaper_error));
            finish();
        }
    }

    private void validateCropping() {

        // Crop the image, aborting on failure
        try {
            // On an exception croppedImage keeps its old value and no dialog is shown.
            croppedImage = cropImageView.getCroppedImage();
        } catch (Exception e) {
            e.printStackTrace();
            UIHelper.toast(this, getString(R.string.snapshot_wallpaper_error));
            return;
        }

        // Else, show the snapshot dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflated with no parent; the builder takes it as the dialog's content.
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_snapshot, null);

        TextView title = (TextView) dialogView.findViewById(R.id.dialogTitle);
        title.setText(DataContainer.getInstance().selectedComic.name);

        builder.setView(dialogView);
        final Dialog snapshotDialog = builder.create();

        dialogView.findViewById(R.id.validateSnapshotButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Retrieve the snapshot comment and publish the snapshot

                String comment = ((EditText) dialogView.findViewById(R.id.snapshotComment)).getText().toString();
                // The dialog closes right after the request; the outcome arrives later through
                // onSnapshotCreated or onSnapshotFailure.
                publishSnapshot(comment);
                snapshotDialog.dismiss();
            }
        });

        snapshotDialog.show();
    }

    protected void publishSnapshot(String comment) {
        snapshotHelper.publishSnapshot(TakeSnapshotActivity.this, DataContainer.getInstance().selectedComic, croppedImage, comment);
    }

    @Override
    @UiThread
    public void onSnapshotCreated(Snapshot createdSnapshot) {
        UIHelper.toast(this, getString(R.string.snapshot_created));
        finish();
    }

    @Override
    @UiThread
    public void onSnapshotFailure(Exception e) {
        // The activity stays open with its crop so the user may validate again.
        UIHelper.toast(this, getString(R.string.snapshot_wallpaper_error));
    }

    /**
     * Scales the bitmap while keeping its aspect ratio. The input is recycled, so the caller must
     * not use it afterwards, unless it already had the size and is returned as it is. Null input,
     * or a failure during scaling, returns null.
     */
    protected Bitmap resizePageBitmap(Bitmap bitmap) {

        if (bitmap == null)
            return null;

        // Pre load the screen dimensions
        Point size = UIHelper.getScreenDimensions(this);
        int screenHeight = size.y;

        int maxWidth;
        int maxHeight;

        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        // Landscape images take the screen height as width and portrait ones MAX_SIZE as height,
        // the other side keeping the ratio with integer division; for example a 3000x1500 page on
        // a screen 1920 high gives 1920x960.
        if (imageWidth > imageHeight) {
            maxWidth = screenHeight;
            maxHeight = (imageHeight*maxWidth)/imageWidth;
        } else {
            maxHeight = MAX_SIZE;
            maxWidth = (imageWidth*maxHeight)/imageHeight;
        }

        if (bitmap != null) {
            // Errors such as OutOfMemoryError are caught too, so a failed scale returns null
            // instead of ending the app.
            try {
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
                // createScaledBitmap can return the same object when the size already matches;
                // recycling it then would free the result.
                if (resizedBitmap != bitmap) {
                    bitmap.recycle();
                }
                return resizedBitmap;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {}
        }

        return null;
    }

}
