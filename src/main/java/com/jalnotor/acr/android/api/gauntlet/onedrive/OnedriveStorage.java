/*
 * Adapts a cloud-drive API client to the driven library's storage-provider contract, so the app
 * can browse and download remote files through the same interface it uses for other providers. The
 * constructor gets the client, tries to open access with the cached access token, and clears the
 * stored credentials if that fails, before any other call is made. Listing and downloading go to
 * the client. id() builds a file handle locally, without a network call.
 */
package com.jalnotor.acr.android.api.gauntlet.onedrive;

import android.content.Context;

import com.jalnotor.acr.android.api.gauntlet.CloudRemoteFile;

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

public class OnedriveStorage extends AbsStorageProvider {

    public static final String ONEDRIVE_API_HOST = " https://apis.live.net/v5.0/";

    /**
     * Client obtained once in the constructor; authentication state, folder listing and downloads
     * all go through it.
     */
    private OnedriveApi apiClient;

    public OnedriveStorage(Context context) {
        this.apiClient = OnedriveApi_.getInstance_(context);

        // A false result means the cached token could not open access, so the stored credentials
        // are cleared right away rather than kept for later calls.
        boolean isAuthenticated = this.apiClient.initApiForAccess(this.apiClient.getAccessTokenFromCache());

        if (!isAuthenticated) {
            this.apiClient.clearCredentials();
        }
    }

    @Override
    public UserInfo getUserInfo() {
        return null;
    }

    @Override
    public boolean isAuthenticated() {
        return this.apiClient.isAuthenticated();
    }

    @Override
    public Result<DrivenException> clearSavedCredential(Context context) {
        this.apiClient.clearCredentials();
        return null;
    }

    @Override
    public Result<DrivenException> authenticate(Credential credential) {
        return null;
    }

    @Override
    public boolean exists(String s) {
        return false;
    }

    @Override
    public boolean exists(RemoteFile remoteFile, String s) {
        return false;
    }

    @Override
    public Permission getPermission(RemoteFile remoteFile) {
        return null;
    }

    @Override
    public RemoteFile get(RemoteFile remoteFile, String s) {
        return null;
    }

    @Override
    public RemoteFile get(String s) {
        return null;
    }

    @Override
    public RemoteFile id(String s) {
        // Builds a handle without contacting the service: the given id is used as both id and
        // name, with an empty third value and true as the last flag.
        return new CloudRemoteFile(this, s, s, "", true);
    }

    @Override
    public RemoteFile getDetails(RemoteFile remoteFile) {
        return null;
    }

    @Override
    public List<RemoteFile> list() {
        // Passing null makes list(RemoteFile) fall back to its default folder id.
        return list(null);
    }

    @Override
    public List<RemoteFile> list(RemoteFile folder) {
        // Folder id sent to the client when no folder is passed, which is always the case for
        // list().
        String folderId = "0";

        if (folder != null) {
            folderId = folder.getId();
        }

        // A null from the client is passed on as a null list, not an empty one, so callers must
        // check for null.
        OnedriveData folderData = this.apiClient.getFolder(folderId);

        if (folderData != null) {
            return this.apiClient.convertOnedriveDataToRemoteFiles(this, folderData);
        }

        return null;
    }

    @Override
    public RemoteFile create(String s) {
        return null;
    }

    @Override
    public RemoteFile create(LocalFile localFile) {
        return null;
    }

    @Override
    public RemoteFile create(RemoteFile remoteFile, String s) {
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
    public boolean delete(String s) {
        return false;
    }

    @Override
    public boolean download(RemoteFile remoteFile, LocalFile localFile) {
        // Success or failure comes straight from the client; nothing is checked or retried here.
        return this.apiClient.download(remoteFile, localFile);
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
        return null;
    }
}
