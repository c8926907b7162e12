/*
 * Wraps one entry of a cloud listing so the driven library can browse it. The constructor fixes
 * the id, name and kind, and no setter changes them later. Each operation that needs the network
 * hands this object back to the StorageProvider it was built with, so the provider makes all the
 * remote calls for listing a folder and downloading a file.
 */
package com.jalnotor.acr.android.api.gauntlet;

import com.bingzer.android.driven.LocalFile;
import com.bingzer.android.driven.RemoteFile;
import com.bingzer.android.driven.StorageProvider;
import com.bingzer.android.driven.contracts.Task;

import java.util.List;

/**
 * Read-only RemoteFile of the Box and OneDrive providers. Only the getters, the folder listing and
 * downloads do anything. Creating, sharing, renaming and deleting return null or false, or do nothing.
 */
public class CloudRemoteFile implements RemoteFile {

    /**
     * Must be non-null for list() on a folder and for both downloads, since they call it without a
     * check.
     */
    private StorageProvider storageProvider;
    private String id;
    private String name = "";
    private String downloadUrl;
    private boolean isDirectory = false;

    public CloudRemoteFile(StorageProvider storageProvider, String id, String name,
                           String downloadUrl, boolean isDirectory) {
        this.storageProvider = storageProvider;
        this.id = id;
        this.name = name;
        this.downloadUrl = downloadUrl;
        this.isDirectory = isDirectory;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isDirectory() {
        return isDirectory;
    }

    /**
     * No extra details are kept or fetched, so hasDetails and fetchDetails both report false and
     * fetchDetailsAsync never calls its task.
     */
    @Override
    public boolean hasDetails() {
        return false;
    }

    @Override
    public boolean fetchDetails() {
        return false;
    }

    @Override
    public void fetchDetailsAsync(Task<Boolean> booleanTask) {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        // The same type string is returned for every instance, whatever its provider or kind;
        // isDirectory is what tells folders from files.
        return "boxItem";
    }

    @Override
    public RemoteFile create(String s) {
        return null;
    }

    @Override
    public void createAsync(String s, Task<RemoteFile> remoteFileTask) {

    }

    @Override
    public RemoteFile create(LocalFile localFile) {
        return null;
    }

    @Override
    public void createAsync(LocalFile localFile, Task<RemoteFile> remoteFileTask) {

    }

    /**
     * Children can be reached only through list(), never by name here.
     */
    @Override
    public RemoteFile get(String s) {
        return null;
    }

    @Override
    public void getAsync(String s, Task<RemoteFile> remoteFileTask) {

    }

    @Override
    public List<RemoteFile> list() {
        // A folder is listed by its provider; a file has nothing to list.
        return isDirectory ? storageProvider.list(this) : null;
    }

    /**
     * The task is completed before listAsync returns, and it gets null for a file.
     */
    @Override
    public void listAsync(Task<List<RemoteFile>> listTask) {
        // list() runs on the calling thread.
        List<RemoteFile> remoteFiles = list();
        listTask.onCompleted(remoteFiles);
    }

    @Override
    public boolean download(LocalFile localFile) {
        // The provider receives this file and decides how its id is used for the download.
        return storageProvider.download(this, localFile);
    }

    /**
     * Left entirely to the provider, which is the one that completes the task.
     */
    @Override
    public void downloadAsync(LocalFile localFile, Task<Boolean> booleanTask) {
        storageProvider.downloadAsync(this, localFile, booleanTask);
    }

    @Override
    public boolean upload(LocalFile localFile) {
        // not supported
        return false;
    }

    /**
     * Like the other async methods that only stub an operation here, this never calls its task, so
     * a caller waiting on it gets no answer.
     */
    @Override
    public void uploadAsync(LocalFile localFile, Task<Boolean> booleanTask) {

    }

    @Override
    public String share(String s) {
        return null;
    }

    @Override
    public String share(String s, int i) {
        return null;
    }

    @Override
    public void shareAsync(String s, Task<String> stringTask) {

    }

    @Override
    public void shareAsync(String s, int i, Task<String> stringTask) {

    }

    @Override
    public boolean delete() {
        return false;
    }

    @Override
    public void deleteAsync(Task<Boolean> booleanTask) {

    }

    @Override
    public boolean rename(String s) {
        return false;
    }

    @Override
    public void renameAsync(String s, Task<Boolean> booleanTask) {

    }

    @Override
    public String getDownloadUrl() {
        return null;
    }
}
