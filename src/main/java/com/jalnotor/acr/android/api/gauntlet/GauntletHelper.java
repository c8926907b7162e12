package com.jalnotor.acr.android.api.gauntlet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.jalnotor.acr.android.models.Comic;
import com.bingzer.android.driven.RemoteFile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * A single instance for the cloud sync: the local download folder, the folders marked for sync
 * (stored as JSON under "SynchronizedFolders" in the private preferences file "Gauntlet") and the
 * export of the library.
 */
@EBean(scope = EBean.Scope.Singleton)
public class GauntletHelper {

    public enum CLOUD_TYPES {DRIVE, DROPBOX, COMICSTREAMER, BOX, ONEDRIVE}

    public static final String DROPBOX_API_KEY = "YOUR_DROPBOX_API_KEY";
    public static final String DROPBOX_API_SECRET = "YOUR_DROPBOX_API_SECRET";
    public static final String ONEDRIVE_CLIENT_ID = "YOUR_ONEDRIVE_CLIENT_ID";
    public static final String ONEDRIVE_SECRET = "YOUR_ONEDRIVE_SECRET";
    public static final String BOX_CLIENT_ID = "YOUR_BOX_CLIENT_ID";
    public static final String BOX_SECRET = "YOUR_BOX_SECRET";

    private static final String FOLDER_NAME = "ACR";
    private static final String GAUNTLET_FOLDER_NAME = "Gauntlet";
    private static final String LIBRARY_FILE_NAME = "library.json";
    private static final String PREFS_NAME = "Gauntlet";
    private static final String PREFS_SYNCHRONIZED_FOLDERS = "SynchronizedFolders";

    @RootContext
    Context rootContext;

    private Gson gson = new Gson();

    /**
     * Folders first, then names in alphabetical order, ignoring case.
     */
    public static class RemoteFileComparator implements Comparator<RemoteFile> {
        @Override
        public int compare(RemoteFile file1, RemoteFile file2) {
            if (file1.isDirectory() != file2.isDirectory()) {
                return file1.isDirectory() ? -1 : 1;
            }
            return file1.getName().compareToIgnoreCase(file2.getName());
        }
    }

    /**
     * Downloads go to <external storage>/ACR/Gauntlet, inside the storage the library scan walks.
     * mkdirs does nothing when the folder already exists, so this is run on every call.
     */
    public String getGauntletFolder() {
        File folder = new File(Environment.getExternalStorageDirectory()
                + File.separator + FOLDER_NAME + File.separator + GAUNTLET_FOLDER_NAME);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /**
     * Read from the preferences on every call, so callers get a copy they may keep. A cloud type
     * with no folder marked has no key.
     */
    public Map<CLOUD_TYPES, List<GauntletRemoteFile>> getListSynchronizedFolders() {
        String foldersAsJson = getPreferences().getString(PREFS_SYNCHRONIZED_FOLDERS, null);
        Map<CLOUD_TYPES, List<GauntletRemoteFile>> mapFolders = null;

        if (foldersAsJson != null) {
            try {
                Type mapType = new TypeToken<Map<CLOUD_TYPES, List<GauntletRemoteFile>>>() {
                }.getType();
                mapFolders = gson.fromJson(foldersAsJson, mapType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mapFolders == null ? new HashMap<CLOUD_TYPES, List<GauntletRemoteFile>>() : mapFolders;
    }

    public boolean hasSynchronizedFolder(CLOUD_TYPES cloudType, RemoteFile remoteFile) {
        return indexOf(getListSynchronizedFolders().get(cloudType), remoteFile) != -1;
    }

    public synchronized void addSynchronizedFolder(CLOUD_TYPES cloudType, RemoteFile remoteFile) {
        Map<CLOUD_TYPES, List<GauntletRemoteFile>> mapFolders = getListSynchronizedFolders();
        List<GauntletRemoteFile> listFolders = mapFolders.get(cloudType);

        if (listFolders == null) {
            listFolders = new ArrayList<GauntletRemoteFile>();
            mapFolders.put(cloudType, listFolders);
        }

        if (indexOf(listFolders, remoteFile) == -1) {
            listFolders.add(new GauntletRemoteFile(remoteFile.getId(), remoteFile.getName()));
            saveSynchronizedFolders(mapFolders);
        }
    }

    public synchronized void removeSynchronizedFolder(CLOUD_TYPES cloudType, RemoteFile remoteFile) {
        Map<CLOUD_TYPES, List<GauntletRemoteFile>> mapFolders = getListSynchronizedFolders();
        List<GauntletRemoteFile> listFolders = mapFolders.get(cloudType);
        int index = indexOf(listFolders, remoteFile);

        if (index != -1) {
            listFolders.remove(index);
            // The key goes with its last folder, so the folder sync finds nothing to do.
            if (listFolders.isEmpty()) {
                mapFolders.remove(cloudType);
            }
            saveSynchronizedFolders(mapFolders);
        }
    }

    /**
     * Folders are matched by their remote id.
     */
    private int indexOf(List<GauntletRemoteFile> listFolders, RemoteFile remoteFile) {
        if (listFolders != null) {
            for (int i = 0; i < listFolders.size(); i++) {
                if (listFolders.get(i).remoteFileId.equals(remoteFile.getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void saveSynchronizedFolders(Map<CLOUD_TYPES, List<GauntletRemoteFile>> mapFolders) {
        getPreferences().edit().putString(PREFS_SYNCHRONIZED_FOLDERS, gson.toJson(mapFolders)).apply();
    }

    private SharedPreferences getPreferences() {
        return rootContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Called on every library save, from any thread. The list is copied at once, then written as
     * JSON to library.json in the Gauntlet folder in background, one export after the other.
     */
    public void exportLibrary(List<Comic> listComics) {
        writeLibrary(new ArrayList<Comic>(listComics));
    }

    @Background(serial = "exportLibrary")
    void writeLibrary(List<Comic> listComics) {
        try {
            FileWriter writer = new FileWriter(new File(getGauntletFolder(), LIBRARY_FILE_NAME));
            try {
                gson.toJson(listComics, writer);
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
