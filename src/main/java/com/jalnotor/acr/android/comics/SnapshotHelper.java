/*
 * Keeps the user's snapshots as one JSON list in private shared preferences. For comic snapshots,
 * it also writes the page image as a JPEG under ACR/Snapshots on external storage. Each
 * getSnapshots call reads the stored list afresh into the listSnapshots field; callers change that
 * field, and saveSnapshots writes the whole field back, so a save must follow a load in the same
 * flow. Saves run on one serial background queue and report through an ISnapshotListener, while
 * lookups and removal match on image path or publication date.
 */
package com.jalnotor.acr.android.comics;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;

import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.models.Snapshot;
import com.jalnotor.acr.android.tools.RandomExtension;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class SnapshotHelper {

    private static final String FOLDER_NAME = "ACR";
    /**
     * Used as the storage folder name, the preferences file name and the key that holds the JSON
     * list.
     */
    private static final String SNAPSHOT_FOLDER_NAME = "Snapshots";
    /**
     * JPEG quality on the 0 to 100 scale of Bitmap.compress that is used for snapshot images.
     */
    private static final int IMAGE_QUALITY = 80;
    @RootContext
    Context rootContext;
    /**
     * The list last read by getSnapshots; saveSnapshots writes this field rather than a fresh
     * read, so it must be loaded before any change.
     */
    private List<Snapshot> listSnapshots = new ArrayList<Snapshot>();
    private Gson gson = new Gson();

    // Saves run one at a time, so none of them writes over the list of another
    @Background(serial = "snapshots")
    public void publishSnapshot(ISnapshotListener listener, Comic comic, Bitmap bitmap, String description) {
        // Writes the bitmap to a new file, appends a Snapshot pointing to it and saves the list; a
        // listener, if given, is called on this background thread with the result or the
        // exception.
        try {
            String comicName = comic.name;
            File folder = getSnapshotFolder();
            // The comic name loses any # and has spaces turned into underscores, and 16 random
            // characters are added, so "Spider Man #3" gives Spider_Man_3_ followed by the random
            // part and .jpg.
            File file = new File(folder, comicName.replace("#", "").replace(" ", "_") + "_" + RandomExtension.generateRandomString(16) + ".jpg");
            file.createNewFile();

            FileOutputStream ostream = new FileOutputStream(file);
            // Closing in finally keeps the stream from staying open when compress throws.
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, ostream);
            } finally {
                ostream.close();
            }
            Snapshot newSnapshot = new Snapshot(comicName, description, file.getAbsolutePath());
            // getSnapshots reloads the stored list into the field first, so saveSnapshots writes
            // the stored entries plus this new one.
            getSnapshots().add(newSnapshot);
            saveSnapshots();
            if (listener != null)
                listener.onSnapshotCreated(newSnapshot);

        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null)
                listener.onSnapshotFailure(e);
        }
    }

    /**
     * Book snapshots store the book path, page and paragraph and have no image file; apart from
     * that, the flow matches publishSnapshot.
     */
    @Background(serial = "snapshots")
    public void saveBookSnapshot(ISnapshotListener listener, String bookPath, int page, String paragraph, String description) {
        try {
            Snapshot newSnapshot = new Snapshot(bookPath, description, paragraph, page);
            getSnapshots().add(newSnapshot);
            saveSnapshots();
            if (listener != null)
                listener.onSnapshotCreated(newSnapshot);

        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null)
                listener.onSnapshotFailure(e);
        }
    }

    /**
     * Serializes the whole field under a single key; apply() updates the in-memory preferences at
     * once and writes to disk asynchronously.
     */
    protected void saveSnapshots() {
        String snapshotsAsJson = this.gson.toJson(listSnapshots);
        SharedPreferences preference = rootContext.getSharedPreferences(SNAPSHOT_FOLDER_NAME, Context.MODE_PRIVATE);
        preference.edit().putString(SNAPSHOT_FOLDER_NAME, snapshotsAsJson).apply();
    }

    /**
     * Replaces the field on every call, so a list returned earlier is no longer the one
     * saveSnapshots writes; a missing value or unparsable JSON gives an empty list.
     */
    public List<Snapshot> getSnapshots() {
        SharedPreferences preference = rootContext.getSharedPreferences(SNAPSHOT_FOLDER_NAME, Context.MODE_PRIVATE);
        String snapshotsAsJson = preference.getString(SNAPSHOT_FOLDER_NAME, null);
        if (snapshotsAsJson == null) {
            listSnapshots = new ArrayList<Snapshot>();
        } else {
            try {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<Snapshot>>() {
                }.getType();
                listSnapshots = gson.fromJson(snapshotsAsJson, listType);
            } catch (Exception e) {
                e.printStackTrace();
                listSnapshots = new ArrayList<Snapshot>();
            }
        }

        return listSnapshots;
    }

    /**
     * Returns the ACR/Snapshots folder on external storage after asking mkdirs to create any
     * missing parts; the same path comes back whether or not creation was needed.
     */
    private File getSnapshotFolder() {
        File snapshotFolder = null;
        try {
            snapshotFolder = new File(Environment.getExternalStorageDirectory()
                    + File.separator + FOLDER_NAME + File.separator + SNAPSHOT_FOLDER_NAME);
            snapshotFolder.mkdirs();
            return snapshotFolder;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Matches on imagePath (on publicationDate for book snapshots, which have none) and removes
     * only the first match. The break leaves the loop right after the removal, so iteration does
     * not go on over the changed list.
     */
    public void removeSnapshot(Snapshot selectedSnapshot) {
        // Loads the stored list into the field that the loop below searches and edits.
        getSnapshots();

        for (Snapshot s : listSnapshots) {
            if (s.imagePath == null ? s.publicationDate == selectedSnapshot.publicationDate : s.imagePath.equals(selectedSnapshot.imagePath)) {
                listSnapshots.remove(s);
                saveSnapshots();
                break;
            }
        }
    }

    /**
     * Index of the first snapshot whose image path equals the argument, or -1; book snapshots,
     * which have no image path, never match.
     */
    public int getSnapshotIndexByImagePath(String imagePath) {
        int i = 0;
        getSnapshots();

        for (Snapshot s : listSnapshots) {
            if (s.imagePath != null && s.imagePath.equals(imagePath))
                return i;
            i++;
        }

        return -1;
    }

    /**
     * Index of the first snapshot whose publication date equals the argument exactly, or -1; image
     * and book snapshots are both checked.
     */
    public int getSnapshotIndexByDate(long date) {
        int i = 0;
        getSnapshots();

        for (Snapshot s : listSnapshots) {
            if (s.publicationDate == date)
                return i;
            i++;
        }
        return -1;
    }
}
