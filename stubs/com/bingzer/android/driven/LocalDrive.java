package com.bingzer.android.driven;

import android.content.Context;
import android.content.SharedPreferences;

import com.bingzer.android.driven.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Not part of Driven: the working replacement behind GoogleDrive and Dropbox, whose servers can't
 * be had here. The cloud drive is a local folder: the one named by the system property
 * "driven.KEY.folder" (driven.gdrive.folder, driven.dropbox.folder), by default the folder KEY
 * under the app's files dir. The provider is signed in once its sign-in stand-in has saved a
 * credential (SharedPreferences file "driven", key KEY); clearSavedCredential signs out. A file's
 * id is its path below the drive's folder.
 */
public class LocalDrive implements StorageProvider {

    private final String type;
    private final String key;

    protected LocalDrive(String type, String key) {
        this.type = type;
        this.key = key;
    }

    /** Called by the sign-in stand-in. */
    public void saveCredential(Context context) {
        credentials(context).edit().putString(key, UUID.randomUUID().toString()).apply();
    }

    @Override
    public boolean isAuthenticated() {
        return credentials(application()).contains(key);
    }

    @Override
    public Result<DrivenException> clearSavedCredential(Context context) {
        credentials(context).edit().remove(key).apply();
        return null;
    }

    @Override
    public RemoteFile id(String id) {
        File folder = new File(root(), id);
        return folder.isDirectory() ? new LocalDriveFile(this, id, folder) : null;
    }

    @Override
    public List<RemoteFile> list(RemoteFile folder) {
        String prefix = folder == null ? "" : folder.getId() + "/";
        File[] files = new File(root(), prefix).listFiles();
        if (files == null) {
            throw new IllegalStateException("Cannot list " + type + " folder " + prefix);
        }
        List<RemoteFile> list = new ArrayList<>();
        for (File file : files) {
            list.add(new LocalDriveFile(this, prefix + file.getName(), file));
        }
        return list;
    }

    @Override
    public boolean download(RemoteFile remoteFile, LocalFile localFile) {
        try {
            IOUtils.copyFile(new FileInputStream(new File(root(), remoteFile.getId())), localFile.getFile());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    String getType() {
        return type;
    }

    /** The drive's folder; a drive that is not signed in refuses every request. */
    private File root() {
        if (!isAuthenticated()) {
            throw new IllegalStateException(type + " is not signed in");
        }
        String setting = System.getProperty("driven." + key + ".folder");
        File root = setting != null ? new File(setting) : new File(application().getFilesDir(), key);
        root.mkdirs();
        return root;
    }

    private static SharedPreferences credentials(Context context) {
        return context.getSharedPreferences("driven", Context.MODE_PRIVATE);
    }

    /** The providers are built with no context, so the application's own is looked up. */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
