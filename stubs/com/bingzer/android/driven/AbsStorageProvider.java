/*
 * Declares, as abstract methods with no bodies, the storage operations a subclass must supply:
 * user info, authentication, lookup, listing, creation, update, deletion and the sharing views.
 */
package com.bingzer.android.driven;

import com.bingzer.android.driven.contracts.Search;
import com.bingzer.android.driven.contracts.SharedWithMe;
import com.bingzer.android.driven.contracts.Sharing;
import com.bingzer.android.driven.contracts.Trashed;

import java.util.List;

/**
 * Stand-in for Driven's AbsStorageProvider: the base of the project's own providers, which
 * implement these members; listAsync and downloadAsync come from StorageProvider.
 */
public abstract class AbsStorageProvider implements StorageProvider {

    public abstract UserInfo getUserInfo() throws DrivenException;

    public abstract Result<DrivenException> authenticate(Credential credential);

    public abstract boolean exists(String name);

    public abstract boolean exists(RemoteFile folder, String name);

    public abstract Permission getPermission(RemoteFile remoteFile);

    public abstract RemoteFile get(RemoteFile folder, String name);

    public abstract RemoteFile get(String name);

    public abstract RemoteFile getDetails(RemoteFile remoteFile);

    public abstract List<RemoteFile> list();

    public abstract RemoteFile create(String name);

    public abstract RemoteFile create(LocalFile localFile);

    public abstract RemoteFile create(RemoteFile folder, String name);

    public abstract RemoteFile create(RemoteFile folder, LocalFile localFile);

    public abstract RemoteFile update(RemoteFile remoteFile, LocalFile localFile);

    public abstract boolean delete(String name);

    public abstract Search getSearch();

    public abstract SharedWithMe getShared();

    public abstract Sharing getSharing();

    public abstract Trashed getTrashed();

    public abstract String getName();
}
