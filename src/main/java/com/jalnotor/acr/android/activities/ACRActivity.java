/*
 * Base activity for the app's screens, holding behaviour they share. It tracks foreground minutes
 * between onResume and onPause, opens the reader that matches a comic's format, and runs the
 * dialogs and background work for collections, cover thumbnails, favourites and renames. It also
 * handles in-app purchase requests and styles the status bar and action bar. Screens share state
 * through the DataContainer singleton (selected comic, user comic and collection lists), which is
 * written to disk with saveComicsLib. Methods marked @Background or @UiThread are moved to a
 * worker or the main thread by AndroidAnnotations. The progress view exists only after
 * hideProgressBarAtInit has run.
 */
package com.jalnotor.acr.android.activities;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnotor.acr.android.AcrApplication;
import com.jalnotor.acr.android.MainActivity;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.api.inapp.InAppPurchaseHelper;
import com.jalnotor.acr.android.api.parse.ParseHelper;
import com.jalnotor.acr.android.comics.ComicsManager;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.models.ComicsCollection;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.RandomExtension;
import com.jalnotor.acr.android.tools.Strings;
import com.jalnotor.acr.android.tools.UIHelper;
import com.android.vending.billing.IInAppBillingService;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

@EActivity
public abstract class ACRActivity extends AppCompatActivity
{
    protected static final int MAX_SIZE = 1920;
    /**
     * Compared with Build.BRAND ignoring case, so "lge" or "LGE" both select the menu-key handling
     * in onKeyDown and onKeyUp.
     */
    private static final String LG_BRAND_NAME = "LGE";
    /**
     * JPEG quality on Bitmap.compress's 0–100 scale, used by both thumbnail writers below.
     */
    private static final int THUMB_SIZE_QUALITY = 75;
    /**
     * The System.currentTimeMillis() value from the last onResume, and 0 after onPause.
     */
    private long resumeTimeMillis = 0;
    /**
     * Created and attached in hideProgressBarAtInit, so displayProgressBar must not run before the
     * views are built.
     */
    private View progressView;

    //region Lifecycle

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Integer division truncates twice: a visit of 150 000 ms gives 150 s, then 2 minutes, and
        // the leftover 30 seconds are not counted.
        long minutesSinceResume = ((System.currentTimeMillis() - resumeTimeMillis) / 1000) / 60;
        // Reset so the value is meaningful only between a resume and the next pause.
        resumeTimeMillis = 0;
        getAcrApplication().addMinutesInThisSession(minutesSinceResume);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        resumeTimeMillis = System.currentTimeMillis();
    }
    //endregion

    //region Navigation

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result;
        // On LG devices the menu key-down is consumed here, and the menu is opened on key-up
        // instead, so the two handlers work as a pair.
        if (keyCode == KeyEvent.KEYCODE_MENU && LG_BRAND_NAME.equalsIgnoreCase(Build.BRAND))
        {
            result = true;
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_MENU && LG_BRAND_NAME.equalsIgnoreCase(Build.BRAND))
        {
            openOptionsMenu();
            result = true;
        }
        else
        {
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features have to be requested before any content view exists, which is why this
        // comes before super.onCreate.
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        // MainActivity is the root screen, so only other screens get the Up arrow.
        if (!(this instanceof MainActivity))
        {
            // Show the Up button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up is treated exactly like Back; the item is still passed to super afterwards.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    public void selectComic(Comic selectedComic, View view)
    {
        // The intent built below carries no extras; the chosen comic travels only through this
        // singleton field.
        DataContainer.getInstance().selectedComic = selectedComic;

        Intent intent;

        // PDF is checked before EPUB, and anything that is neither opens in ComicActivity.
        if (selectedComic.isPdf())
        {
            intent = PdfActivity_.intent(this).get();
        }
        else if(selectedComic.isEpub())
        {
            intent = BookReaderActivity_.intent(this).get();
        }
        else
        {
            intent = ComicActivity_.intent(this).get();
        }

        startActivity(intent);
    }

    /**
     * AndroidAnnotations posts this call to the main thread, so background methods may call it
     * directly.
     */
    @UiThread
    public void displayProgressBar(boolean toDisplay)
    {
        if(toDisplay)
        {
            progressView.setVisibility(View.VISIBLE);
        }
        else
        {
            progressView.setVisibility(View.GONE);
        }
    }

    @UiThread
    public void toastInUiThread(final String message)
    {
        UIHelper.toast(getApplicationContext(), message, true);
    }

    @AfterViews
    protected void hideProgressBarAtInit()
    {
        // Built in code and added on top of the existing content with addContentView; setMargins
        // takes pixels, so the 16s are not density-scaled.
        progressView = View.inflate(this, R.layout.view_progress, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM);
        layoutParams.setMargins(16, 16, 16, 16);
        getWindow().addContentView(progressView, layoutParams);
        progressView.setVisibility(View.GONE);
        displayProgressBar(false);
    }

    /**
     * Runs saveComicsLib on a worker thread so disk writes do not block the caller.
     */
    @Background
    public void saveLibraryInBackground()
    {
        DataContainer.getInstance().saveComicsLib();
    }

    /**
     * Unlike saveLibraryInBackground, this saves synchronously on the calling thread after
     * appending and selecting the new comic.
     */
    protected void createComicFromFile(String newFilePath)
    {
        Comic comicFromDrive = new Comic();
        comicFromDrive.filePath = newFilePath;
        comicFromDrive.name = ComicsManager.getComicNameFromPath(comicFromDrive.filePath);

        DataContainer.getInstance().user.listComics.add(comicFromDrive);
        DataContainer.getInstance().selectedComic = comicFromDrive;
        DataContainer.getInstance().saveComicsLib();
    }

    //region Collections
    public void addToCollection(final Comic selectedComic)
    {
        // Membership is tested by comic name, so collections that already hold a comic with this
        // name are never offered.
        final List<String> listCollectionsName = new ArrayList<>();

        for (ComicsCollection collection : DataContainer.getInstance().user.listCollections)
        {
            if (!collection.getListComicsName().contains(selectedComic.name))
            {
                listCollectionsName.add(collection.name);
            }
        }

        // Slot 0 is reserved for "new collection", so menu entry i maps to
        // listCollectionsName.get(i - 1). Example: collections A, B, C with B already holding the
        // comic give [new, A, C], and tapping 2 selects C.
        String[] arrayMenu = new String[listCollectionsName.size() + 1];
        arrayMenu[0] = getString(R.string.add_to_a_new_collection);
        int index = 1;
        for (String name : listCollectionsName)
        {
            arrayMenu[index] = name;
            index++;
        }

        // On choisit la collection pour y mettre le/la comic/vignette
        AlertDialog.Builder addComicDialog = new AlertDialog.Builder(this);
        addComicDialog.setTitle(R.string.add_to_collection)
                .setItems(arrayMenu, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (which == 0)
                                {
                                    // which is always 0 on this path.
                                    addComicToNewCollection(selectedComic, which);
                                }
                                else
                                {
                                    addComicToSelectedCollection(selectedComic, listCollectionsName, which);
                                }
                            }
                        }
                );
        AlertDialog alert = addComicDialog.create();
        alert.show();
    }

    /**
     * An empty name leaves the dialog open; it closes only after a collection has been created.
     */
    protected void addComicToNewCollection(final Comic selectedComic, int which)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_add_collection, null);
        dialogBuilder.setView(dialogView).setCancelable(true);
        final AlertDialog dialog = dialogBuilder.create();

        dialogView.findViewById(R.id.validateCollectionButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String name = ((EditText) dialogView.findViewById(R.id.addCollectionName)).getText().toString();
                if (!Strings.isNullOrEmpty(name))
                {
                    String tags = ((EditText) dialogView.findViewById(R.id.addCollectionTags)).getText().toString();

                    // createNewCollection also pushes the collection to Parse and shows a toast;
                    // the boolean from addComicToCollection is ignored here, so no combined
                    // thumbnail is made.
                    createNewCollection(name, tags).addComicToCollection(selectedComic);
                    saveLibraryInBackground();

                    dialog.dismiss();
                }
            }
        });
        ((TextView) dialogView.findViewById(R.id.validateCollectionButton)).setText(R.string.create_the_collection);

        dialog.show();
    }

    protected void addComicToSelectedCollection(Comic selectedComic, List<String> listCollectionsName, int which)
    {
        ComicsCollection selectedCollection = null;
        // Reverses the offset added by the menu's leading "new collection" entry.
        String selectedCollectionName = listCollectionsName.get(which - 1);

        // Lookup is by name and stops at the first match; if none matches, nothing is added and no
        // toast is shown.
        for (ComicsCollection collection : DataContainer.getInstance().user.listCollections)
        {
            if (collection.name.equals(selectedCollectionName))
            {
                selectedCollection = collection;
                break;
            }
        }

        if (selectedCollection != null)
        {
            // The returned flag decides whether a two-cover thumbnail is built for the collection.
            boolean canCreateThumb = selectedCollection.addComicToCollection(selectedComic);
            saveLibraryInBackground();
            UIHelper.toast(this, selectedComic.name + String.format(getString(R.string.added_to_collection), selectedCollection.name));

            if (canCreateThumb)
            {
                createMultiComicsThumbForCollection(selectedCollection, selectedComic);
            }
        }
    }

    @Background
    protected void createMultiComicsThumbForCollection(ComicsCollection selectedCollection, Comic newComic)
    {
        Point dimens = UIHelper.getScreenDimensions(this);
        int width = dimens.x / 4;
        int height = (width * 16) / 9;

        try
        {
            Bitmap loadedImage = Picasso.with(this).load(newComic.coverPath).resize(width, height).get();

            // With fewer than two names the loaded cover is discarded and the collection keeps its
            // current cover.
            if (selectedCollection.getListComicsName().size() >= 2)
            {
                // On récupère le bitmap du comic qui vient d'être ajouté, plus l'avant dernier de la liste
                String comicName = selectedCollection.getListComicsName().get(selectedCollection.getListComicsName().size() - 2);
                Comic almostLastComic = DataContainer.getInstance().getComicByName(comicName);
                Bitmap secondBitmap = Picasso.with(this).load(almostLastComic.coverPath).resize(width, height).get();

                // On crée le bitmap final
                Bitmap finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                // On écrit le bitmap final
                Paint whitePaint = new Paint();
                Canvas canvas = new Canvas(finalBitmap);
                // The top half of each cover is copied: the new comic's half fills the top of the
                // thumbnail and the other comic's half fills the bottom. With height 480, source
                // rows 0–240 of each are used, and the second lands at rows 240–480.
                canvas.drawBitmap(loadedImage, new Rect(0, 0, width, height / 2), new Rect(0, 0, width, height / 2), whitePaint);
                canvas.drawBitmap(secondBitmap, new Rect(0, 0, width, height / 2), new Rect(0, height / 2, width, height), whitePaint);

                // Stockage du thumb
                File folder = new File(Environment.getExternalStorageDirectory() + "/.ACR/thumbs/");
                // A random number is appended to the cleaned collection name, so thumbnails made
                // one after another usually get different file names.
                String thumbFilePath = folder.getAbsolutePath() + "/" + ComicsManager.cleanName(selectedCollection.name) + RandomExtension.nextInt(0, 100) + ".jpg";

                if (!folder.exists())
                {
                    folder.mkdirs();
                }

                File thumbFile = new File(thumbFilePath);
                OutputStream outputStream = new FileOutputStream(thumbFile);

                if (!thumbFile.exists())
                {
                    thumbFile.createNewFile();
                }

                boolean compressed = finalBitmap.compress(Bitmap.CompressFormat.JPEG, THUMB_SIZE_QUALITY, outputStream);
                outputStream.close();

                // The cover is changed only if the JPEG was written, and the library is saved
                // directly because this already runs off the main thread.
                if (compressed)
                {
                    selectedCollection.cover = "file://" + thumbFilePath;
                    DataContainer.getInstance().saveComicsLib();
                }
            }
        }
        catch (Exception e)
        {
            Log.d("ACR", "Error when creating multiple images thumb");
        }
    }
    //endregion

    //region Comics
    public void changeComicFavoriteState(Comic selectedComic, boolean isAFavorite)
    {
        // Updated in memory first, then saved locally on a worker thread and sent to Parse.
        selectedComic.isAFavoriteOne = isAFavorite;
        saveLibraryInBackground();
        ParseHelper.updateParseComic(selectedComic);
    }

    /**
     * Uses the same folder and naming scheme as the collection thumbnail, keyed by comic name. It
     * returns the absolute path, or null when compression fails; IOException goes to the caller.
     */
    public String saveComicThumb(Comic selectedComic, Bitmap loadedImage) throws IOException
    {
        File folder = new File(Environment.getExternalStorageDirectory() + "/.ACR/thumbs/");
        String thumbFilePath = folder.getAbsolutePath() + "/" + ComicsManager.cleanName(selectedComic.name) + RandomExtension.nextInt(0, 100) + ".jpg";

        if (!folder.exists())
        {
            folder.mkdirs();
        }

        File thumbFile = new File(thumbFilePath);
        OutputStream outputStream = new FileOutputStream(thumbFile);

        if (!thumbFile.exists())
        {
            thumbFile.createNewFile();
        }

        boolean result = loadedImage.compress(Bitmap.CompressFormat.JPEG, THUMB_SIZE_QUALITY, outputStream);
        outputStream.close();

        if (!result)
        {
            thumbFilePath = null;
        }

        return thumbFilePath;
    }

    /**
     * Appends to the user's collections and sends the collection to Parse keyed by its name; the
     * caller gets the instance so it can add comics to it.
     */
    public ComicsCollection createNewCollection(String collectionName, String tags)
    {
        ComicsCollection newCollection = new ComicsCollection();
        newCollection.name = collectionName;
        newCollection.tags = tags;
        DataContainer.getInstance().user.listCollections.add(newCollection);
        ParseHelper.updateParseCollection(collectionName, newCollection);
        UIHelper.toast(this, String.format(getString(R.string.new_collection_created), collectionName));

        return newCollection;
    }
    //endregion

    public void buyItem(String productId, IInAppBillingService mService)
    {
        try
        {
            // A fresh 10-character payload is stored in InAppPurchaseHelper before the request is
            // sent.
            String payload = RandomExtension.generateRandomString(10);
            InAppPurchaseHelper.getInstance().currentPurchasePayload = payload;

            // Google Play billing API version 3 with item type "inapp"; the returned bundle holds
            // the purchase screen under "BUY_INTENT".
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), productId, "inapp", payload);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The result comes back to onActivityResult with request code 2002.
            startIntentSenderForResult(pendingIntent.getIntentSender(), 2002, new Intent(), 0, 0, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            UIHelper.toast(this, getString(R.string.inapp_error_purchase));
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void changeStatusBarUsingPalette(Bitmap bitmap)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The palette is computed off the main thread; the dark vibrant swatch is used, or the
            // accent colour when there is none. setStatusBarColor exists only from Lollipop, hence
            // the guard.
            Palette.generateAsync(bitmap, new Palette.PaletteAsyncListener()
            {
                @Override
                public void onGenerated(Palette palette)
                {
                    getWindow().setStatusBarColor(palette.getDarkVibrantColor(getResources().getColor(R.color.accentColor)));
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void changeStatusBarColor(int color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().setStatusBarColor(color);
        }
    }

    //region Reveals

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void revealWithCircularView(View revealView)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // A radius of twice the larger side is enough to cover the view from a corner.
            // Example: a 400 × 800 view gives 1600, growing from the top-left corner over 500 ms.
            float finalRadius = Math.max(revealView.getWidth(), revealView.getHeight()) * 2.0f;

            Animator anim = ViewAnimationUtils.createCircularReveal(revealView, 0, 0, 0, finalRadius);
            anim.setDuration(500);
            anim.start();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void revealWithCircularViewFromMiddle(View revealView)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                // Same reveal as above, but it starts at the view's centre, and exceptions from
                // the animator are caught and printed.
                int cx = (revealView.getWidth()) / 2;
                int cy = (revealView.getHeight()) / 2;
                float finalRadius = Math.max(revealView.getWidth(), revealView.getHeight()) * 2.0f;

                // create the animator for this view (the start radius is zero)
                Animator anim = ViewAnimationUtils.createCircularReveal(revealView, cx, cy, 0, finalRadius);
                anim.setDuration(500);
                anim.start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    //endregion

    public boolean isConnected()
    {
        // True when a Parse user is logged in; this says nothing about network state.
        return ParseUser.getCurrentUser() != null;
    }

    protected AcrApplication getAcrApplication()
    {
        return (AcrApplication) getApplication();
    }

    public void setActionBarTitle(String title)
    {
        getSupportActionBar().setTitle(title);
    }

    protected Drawable initCustomTransparentActionBar(Drawable actionBarBackground)
    {
        // Uses the accent colour as the default.
        return initCustomTransparentActionBar(actionBarBackground, getResources().getColor(R.color.accentColor));
    }

    /**
     * The incoming drawable is replaced, so callers must keep the returned one to pass to
     * setActionBarDrawableOpacity. It starts at alpha 0, fully transparent.
     */
    protected Drawable initCustomTransparentActionBar(Drawable actionBarBackground, int color)
    {
        //Préparation du drawable pour la barre d'action
        actionBarBackground = new ColorDrawable(color);
        actionBarBackground.setAlpha(0);
        getSupportActionBar().setBackgroundDrawable(actionBarBackground);
        Drawable.Callback callback = new Drawable.Callback()
        {
            @Override
            public void invalidateDrawable(Drawable who)
            {
                getSupportActionBar().setBackgroundDrawable(who);
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when)
            {
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what)
            {
            }
        };

        // Only below Jelly Bean MR1 does the callback re-set the drawable on the action bar each
        // time it invalidates, for example after setAlpha.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            actionBarBackground.setCallback(callback);
        }

        return actionBarBackground;
    }

    protected void setActionBarDrawableOpacity(Drawable actionBarBackground, int opacity)
    {
        // Null is ignored; opacity follows Drawable.setAlpha's 0–255 range.
        if (actionBarBackground != null)
        {
            actionBarBackground.setAlpha(opacity);
        }
    }

    @UiThread
    public void lockCurrentOrientation()
    {
        int orientation = 0;

        // Below Jelly Bean MR2 the current rotation is mapped to a fixed orientation; newer
        // versions use SCREEN_ORIENTATION_LOCKED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
            switch (rotation)
            {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
            }
        }
        else
        {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        }

        // A REVERSE_LANDSCAPE result, from ROTATION_270 or any unlisted rotation, is never
        // applied, so in that position the orientation stays unlocked. Re-requesting the current
        // orientation is also skipped.
        if (orientation != getRequestedOrientation() &&
                orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
        {
            setRequestedOrientation(orientation);
        }
    }

    /**
     * The order is: rename in memory, re-add to each collection under the new name, save, then
     * rename the files in the background.
     */
    public void confirmComicRename(Comic selectedComic, String newComicName) {
        try {
            String oldComicName = selectedComic.name;

            selectedComic.name = newComicName;

            // Rename the comic in the collections as well
            for (ComicsCollection collection : DataContainer.getInstance().user.listCollections) {
                // Removing the old name and adding the renamed comic keeps the collection's name
                // list in step with the new name.
                if (collection.getListComicsName().contains(oldComicName)) {
                    collection.getListComicsName().remove(oldComicName);
                    collection.addComicToCollection(selectedComic);
                }
            }

            // Save the comic
            saveLibraryInBackground();

            // Rename the comic file
            renameComicFile(oldComicName, selectedComic);

            // Shown right away, before the background file rename has finished.
            UIHelper.toast(this, String.format(getString(R.string.comic_rename_success), newComicName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread. Parse is told the old name so it can find the record, before
     * anything on disk is touched.
     */
    @Background
    protected void renameComicFile(String oldComicName, Comic selectedComic) {
        try {
            // Rename the comic on Parse
            ParseHelper.updateComicName(oldComicName, selectedComic);

            // Rename the file on the file system
            File comicFile = new File(selectedComic.filePath);

            if (comicFile.exists()) {
                // The extension is the text after the last dot, so "old.cbz" becomes "<new
                // name>.cbz" in the same folder.
                String[] splittedFilePath = comicFile.getName().split("\\.");
                String extension = "";
                if(splittedFilePath.length > 0) {
                    extension = splittedFilePath[splittedFilePath.length - 1];
                }
                File newComicFile = new File(comicFile.getParentFile(), selectedComic.name + "." + extension);
                // filePath is updated only when the rename succeeds.
                if (comicFile.renameTo(newComicFile)) {
                    selectedComic.filePath = newComicFile.getPath();
                }
            }

            // Pages are taken to share one folder, found from the first page. That folder is
            // renamed to the new comic name inside its own parent.
            if (selectedComic.listPages.size() > 0) {
                File firstPageFile = new File(selectedComic.listPages.get(0));
                File comicFolder = new File(firstPageFile.getParent());
                File newComicFolder = new File(comicFolder.getParent(), selectedComic.name);
                comicFolder.renameTo(newComicFolder);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void editComic(Comic selectedComic)
    {
        // Unlike selectComic, the details screen gets the comic by name through the
        // "INTENT_COMIC_NAME" extra.
        Intent intent = ComicDetailsActivity_.intent(this).get();
        intent.putExtra("INTENT_COMIC_NAME", selectedComic.name);
        startActivity(intent);
    }
}
