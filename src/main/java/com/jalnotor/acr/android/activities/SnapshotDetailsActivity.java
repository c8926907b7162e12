/*
 * Shows one saved snapshot, chosen by its position in the helper's snapshot list, and lets the
 * user delete it, share it or set it as wallpaper from the menu. afterViews resolves the snapshot,
 * then displaySnapshot fills the texts and asks Picasso to load the image into a Target.
 * onSnapshotLoaded puts the bitmap in the zoomable view, reveals it, and colours the info panel
 * from a Palette computed in the background. Deleting, or a failed image load, removes the
 * snapshot from the helper and finishes with RESULT_OK so the caller can refresh.
 */
package com.jalnotor.acr.android.activities;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.graphics.Palette;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.comics.SnapshotHelper;
import com.jalnotor.acr.android.models.Snapshot;
import com.jalnotor.acr.android.tools.FontManager;
import com.jalnotor.acr.android.tools.UIHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

import uk.co.senab.photoview.PhotoViewAttacher;

@EActivity(R.layout.activity_snapshot_details)
@OptionsMenu(R.menu.activity_snapshot_details)
public class SnapshotDetailsActivity extends ACRActivity {

    /**
     * Set once in afterViews; every menu action and both load callbacks read it.
     */
    private Snapshot selectedSnapshot;

    @ViewById ImageView snapshotImage;
    /**
     * Adds pinch zoom to snapshotImage; update must be called after the bitmap changes so it
     * recomputes its matrix.
     */
    private PhotoViewAttacher attacher;
    @ViewById TextView snapshotComment;
    @ViewById TextView snapshotComicName;
    @ViewById LinearLayout snapshotInfoLayout;

    @Bean SnapshotHelper snapshotHelper;

    /**
     * Key of the int extra holding the position of the snapshot in snapshotHelper.getSnapshots().
     */
    public static final String INTENT_SNAPSHOT_INDEX = "INTENT_SNAPSHOT_INDEX";

    @AfterViews
    public void afterViews() {
        // Without the index there is nothing to show, so the activity closes at once.
        if ( !getIntent().hasExtra(INTENT_SNAPSHOT_INDEX)) {
            finish();
        } else {
            int snapshotIndex = getIntent().getExtras().getInt(INTENT_SNAPSHOT_INDEX);
            // The index is looked up directly in the helper's list, so it must be a position in
            // that list as the caller saw it; a null entry closes the activity.
            selectedSnapshot = snapshotHelper.getSnapshots().get(snapshotIndex);
            if (selectedSnapshot == null) {
                finish();
            } else {
                displaySnapshot();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_snapshot_delete)
            deleteSnapshot();
        else if (item.getItemId() == R.id.action_snapshot_share)
            shareSnapshot();
        else if (item.getItemId() == R.id.action_snapshot_wallpaper)
            setAsWallpaper();
        // The item is still passed to the base class, so its handling also runs after the three
        // actions above.
        return super.onOptionsItemSelected(item);
    }

    private void shareSnapshot() {
        if (selectedSnapshot != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + selectedSnapshot.imagePath));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, selectedSnapshot.comicName);
            shareIntent.putExtra(Intent.EXTRA_TEXT, selectedSnapshot.comment + getString(R.string.snapshot_share_complete));
            shareIntent.setType("image/*");
            startActivity(Intent.createChooser(shareIntent, selectedSnapshot.comicName));
        }
    }

    private void deleteSnapshot() {
        // The path is read before removeSnapshot so the file can still be deleted afterwards.
        String filePath = selectedSnapshot.imagePath;
        snapshotHelper.removeSnapshot(selectedSnapshot);
        try {
            // File.delete reports failure by returning false, which is not checked; the toast and
            // RESULT_OK follow either way.
            new File(filePath).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        UIHelper.toast(this, getString(R.string.snapshot_delete_success));
        setResult(RESULT_OK);
        finish();
    }

    private void displaySnapshot() {

        snapshotComment.setTypeface(FontManager.RobotoLight);
        snapshotComment.setText(selectedSnapshot.comment);
        snapshotComicName.setText(selectedSnapshot.comicName);
        getSupportActionBar().setTitle(selectedSnapshot.comicName);

        // Attached before loading starts so onSnapshotLoaded can call update on it.
        attacher = new PhotoViewAttacher(snapshotImage);
        snapshotTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                onSnapshotLoaded(bitmap);
            }

            @Override public void onBitmapFailed(Drawable errorDrawable) {
                // A missing image file drops the snapshot from the helper and returns RESULT_OK so
                // the caller refreshes its list.
                UIHelper.toast(SnapshotDetailsActivity.this, getString(R.string.snapshot_file_not_found));
                snapshotHelper.removeSnapshot(selectedSnapshot);
                setResult(RESULT_OK);
                finish();
            }

            @Override public void onPrepareLoad(Drawable placeHolderDrawable) { }
        };
        Picasso.with(this).load(selectedSnapshot.getImagePath()).into(snapshotTarget);

    }

    /**
     * Picasso keeps only a weak reference to a Target, so this field holds the anonymous target
     * until the load completes; without it the target could be collected and neither callback
     * would run.
     */
    private Target snapshotTarget;
    private void onSnapshotLoaded(Bitmap bitmap) {
        snapshotImage.setImageBitmap(bitmap);
        attacher.update();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The reveal needs the view's laid-out size, so it waits for the next layout and
            // removes the listener at once so it runs a single time.
            snapshotImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    revealWithCircularViewFromMiddle(snapshotImage);
                }
            });
        }
        snapshotImage.setVisibility(View.VISIBLE);
        // Palette colours are computed off the main thread; the info panel stays hidden until
        // onGenerated makes it visible, whether or not a swatch was found.
        Palette.generateAsync(bitmap, new Palette.PaletteAsyncListener() {
            public void onGenerated(Palette palette) {

                Palette.Swatch darkVibrantSwatch = palette.getDarkVibrantSwatch();
                if (darkVibrantSwatch != null) {
                    // Semi-transparent version of the dark vibrant color

                    int darkVibrantColor = darkVibrantSwatch.getRgb();
                    int red = Color.red(darkVibrantColor);
                    int green = Color.green(darkVibrantColor);
                    int blue = Color.blue(darkVibrantColor);
                    // Alpha out of 255, about 92% opaque; for example a swatch of rgb(40, 20, 60)
                    // gives argb(235, 40, 20, 60).
                    int opacity = 235;

                    int opacityDarkVibrantColor = Color.argb(opacity, red, green, blue);

                    snapshotInfoLayout.setBackgroundColor(opacityDarkVibrantColor);
                    snapshotComicName.setTextColor(darkVibrantSwatch.getBodyTextColor());
                    snapshotComment.setTextColor(darkVibrantSwatch.getTitleTextColor());
                }
                snapshotInfoLayout.setVisibility(View.VISIBLE);
            }
        });

    }

    private void setAsWallpaper() {
        // Set Wallpaper
        try {
            // The wallpaper comes from the view's drawing cache, so it is what the view currently
            // renders, including any zoom, not the file; any exception shows the error toast.
            snapshotImage.buildDrawingCache();
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            wallpaperManager.setBitmap(snapshotImage.getDrawingCache());
            UIHelper.toast(this, getString(R.string.snapshot_wallpaper_success));
        } catch (Exception w) {
            w.printStackTrace();
            UIHelper.toast(this, getString(R.string.snapshot_wallpaper_error));
        }

    }

}
