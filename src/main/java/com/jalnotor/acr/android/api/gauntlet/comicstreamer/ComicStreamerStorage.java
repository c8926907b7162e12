/*
 * Exposes a ComicStreamer server as a read-only storage provider by handing every read to the API
 * client built in the constructor. A null folder lists the top-level folders; any other folder is
 * listed by fetching its comics and its subfolders and merging both into one RemoteFile list.
 * ComicStreamerRemoteFile objects call back into list(RemoteFile) and download here. Failures
 * print a stack trace and give null for listings and false for exists.
 */
package com.jalnotor.acr.android.api.gauntlet.comicstreamer;

import android.content.Context;
import android.util.Log;

import com.bingzer.android.driven.AbsStorageProvider;
import com.bingzer.android.driven.Credential;
import com.bingzer.android.driven.DrivenException;
import com.bingzer.android.driven.LocalFile;
import com.bingzer.android.driven.Permission;
import com.bingzer.android.driven.RemoteFile;
import com.bingzer.android.driven.Result;
import com.bingzer.android.driven.UserInfo;
import com.bingzer.android.driven.contracts.Search;
import com.bingzer.android.driven.contracts.SharedWithMe;
import com.bingzer.android.driven.contracts.Sharing;
import com.bingzer.android.driven.contracts.Trashed;

import java.util.List;

public class ComicStreamerStorage extends AbsStorageProvider {


    private ComicStreamerApi apiClient;

    /**
     * initApi runs here, so the client is ready before isAuthenticated, list or download are
     * called on this provider.
     */
    public ComicStreamerStorage(Context context) {
        apiClient = ComicStreamerApi_.getInstance_(context);
        apiClient.initApi();
    }

    @Override
    public UserInfo getUserInfo() throws DrivenException {
        // Throws only when no server is configured; even with one configured there is no user
        // info, so the result is null.
        if (!isAuthenticated())
            throw new DrivenException("Driven API is not yet authenticated. Call authenticate() first");

        return null;
    }

    @Override
    public boolean isAuthenticated() {
        // Being authenticated means only that a server is configured; authenticate(Credential)
        // below does nothing and returns null.
        return apiClient.hasServerConfigured();
    }

    @Override
    public Result<DrivenException> clearSavedCredential(Context context) {
        apiClient.clearSavedConfiguration();
        return null;
    }

    @Override
    public Result<DrivenException> authenticate(Credential credential) {
        return null;
    }

    @Override
    public boolean exists(String id) {
        // Any exception is printed and reported as false, so false covers both a missing id and a
        // failed request.
        try {
            return apiClient.exists(id);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean exists(RemoteFile remoteFolder, String fileName) {
        // The folder is ignored; fileName is checked as an id on its own.
        return exists(fileName);
    }

    @Override
    public Permission getPermission(RemoteFile remoteFile) {
        return null;
    }

    @Override
    public RemoteFile get(RemoteFile remoteFolder, String fileId) {
        return null;
    }

    @Override
    public RemoteFile get(String fileId) {
        return null;
    }

    @Override
    public RemoteFile id(String id) {
        // Wraps an id as a folder with an empty parent path; for the id "/folders/abc" the file's
        // getId() and getName() both give "abc".
        return new ComicStreamerRemoteFile(this, id, id, true, "");
    }

    @Override
    public RemoteFile getDetails(RemoteFile remoteFile) {
        return null;
    }

    @Override
    public List<RemoteFile> list() {
        // Top-level folders are converted with an empty parent path; on any failure the result is
        // null, not an empty list.
        List<RemoteFile> listRemoteFiles = null;

        try {
            List<ComicStreamerFolder> listFolders = apiClient.getFolders();
            listRemoteFiles = apiClient.convertFoldersToRemoteFiles(
                    this, listFolders, "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return listRemoteFiles;
    }

    @Override
    public List<RemoteFile> list(RemoteFile remoteFolder) {
        if (remoteFolder == null)
            return list();

        List<RemoteFile> listRemoteFiles = null;

        try {
            Log.d("ACR", "Parent download url is " + remoteFolder.getDownloadUrl() + "/" + remoteFolder.getId());
            // Two requests per folder, its comics and then its subfolders; the folder response's
            // path goes to the converter with the subfolders. An exception in either leaves the
            // result null.
            List<ComicStreamerComic> listComics = apiClient.getListComics(remoteFolder);
            ComicStreamerFolders subFolders = apiClient.getListFoldersInFolder(remoteFolder);
            listRemoteFiles = apiClient.convertComicsToRemoteFiles(this, listComics, subFolders.listFolders, subFolders.path);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return listRemoteFiles;
    }

    @Override
    public RemoteFile create(String path) {
        return null;
    }

    @Override
    public RemoteFile create(LocalFile localFile) {
        return null;
    }

    @Override
    public RemoteFile create(RemoteFile remoteFile, String path) {
        return null;
    }

    @Override
    public RemoteFile create(RemoteFile remoteFile, LocalFile localFile) {
        return null;
    }

    @Override
    public RemoteFile update(RemoteFile remoteFile, LocalFile localFile) {
        return null;
    }

    @Override
    public boolean delete(String remoteFolder) {
        return false;
    }

    @Override
    public boolean download(RemoteFile remoteFile, LocalFile localFile) {
        return apiClient.download(remoteFile, localFile);
    }

    @Override
    public Search getSearch() {
        return null;
    }

    @Override
    public SharedWithMe getShared() {
        return null;
    }

    @Override
    public Sharing getSharing() {
        return null;
    }

    @Override
    public Trashed getTrashed() {
        return null;
    }

    @Override
    public String getName() {
        return "ComicStreamer";
    }

    /**
     * Should we use internal download manager or not
     */
    public boolean useDownloadManager() {
        // Returns the client's download-method setting unchanged.
        return apiClient.getDownloadMethod();
    }
}
