package com.jalnotor.acr.android.api.gauntlet.comicstreamer;

import com.bingzer.android.driven.LocalFile;
import com.bingzer.android.driven.RemoteFile;
import com.bingzer.android.driven.StorageProvider;
import com.bingzer.android.driven.contracts.Task;

import java.io.File;
import java.util.List;

/**
 * Read-only RemoteFile for a ComicStreamer comic or folder. Creating, sharing, renaming and
 * deleting return null or false, or do nothing. Listing and downloads are handed to the storage
 * provider.
 */
public class ComicStreamerRemoteFile implements RemoteFile {

    public static final String COMIC_STREAMER_TYPE = "ComicStreamer";

    private StorageProvider storageProvider;
    private String id;
    private String name = "";
    private String downloadUrl;
    private boolean isFolder = false, isRar = false, isZip = false;

    /**
     * Comics
     *
     * @param storageProvider : storage provider
     * @param id              : comic id
     * @param name            : comic name
     * @param downloadUrl     : download url format, filled with the id
     * @param localPath       : path used to detect the archive type
     */
    public ComicStreamerRemoteFile(StorageProvider storageProvider, int id, String name,
                                   String downloadUrl, String localPath) {
        this.storageProvider = storageProvider;
        this.id = Integer.toString(id);
        this.name = name;
        // The id must be set first, because getId() reads it. The first placeholder of the format
        // receives getId(), so "comic/%s/file" with id 42 gives "comic/42/file".
        this.downloadUrl = String.format(downloadUrl, getId());
        this.isFolder = false;
        // The archive type comes from substring checks on the whole path, not only its extension.
        // Both flags can end up true, or both false.
        this.isRar = localPath.contains(".cbr") || localPath.contains(".rar");
        this.isZip = localPath.contains(".cbz") || localPath.contains(".zip");
    }

    /**
     * Folders
     *  @param storageProvider : storage provider
     * @param id              : id or path
     * @param name            : name or path
     * @param isFolder        : is a folder or not
     * @param parentPath      : path of the parent folder
     */
    public ComicStreamerRemoteFile(StorageProvider storageProvider, String id, String name,
                                   boolean isFolder, String parentPath) {
        this.storageProvider = storageProvider;
        this.id = id;
        this.isFolder = isFolder;

        // An id that already holds a "/comiclist?folder=" query is used as the download URL
        // unchanged. Otherwise the URL is built from parentPath and the full name, before the name
        // is shortened below.
        if (id.contains("/comiclist?folder=")) {
            this.downloadUrl = id;
        } else {
            this.downloadUrl = parentPath + "/" + name;
        }

        // Backslashes become the platform separator so that Windows-style server paths split too.
        name = name.replace("\\", File.separator);

        // If it's a path, take the last part of the path
        String[] pathSplit = name.split(File.separator);
        // split drops trailing empty strings, so "comics\\marvel\\" and "comics/marvel" both give
        // "marvel".
        this.name = pathSplit[pathSplit.length - 1];
    }

    @Override
    public String getId() {
        // Every "/folders/" occurrence is removed, so "/folders/12" yields "12". toString still
        // shows the raw id.
        return id.replace("/folders/", "");
    }

    @Override
    public boolean isDirectory() {
        return isFolder;
    }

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
        return COMIC_STREAMER_TYPE;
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

    @Override
    public RemoteFile get(String s) {
        return null;
    }

    @Override
    public void getAsync(String s, Task<RemoteFile> remoteFileTask) {

    }

    @Override
    public List<RemoteFile> list() {
        return storageProvider.list(this);
    }

    @Override
    public void listAsync(Task<List<RemoteFile>> listTask) {
        // list() runs on the calling thread.
        List<RemoteFile> remoteFiles = list();
        listTask.onCompleted(remoteFiles);
    }

    @Override
    public boolean download(LocalFile localFile) {
        return storageProvider.download(this, localFile);
    }

    @Override
    public void downloadAsync(LocalFile localFile, Task<Boolean> booleanTask) {
        storageProvider.downloadAsync(this, localFile, booleanTask);
    }

    @Override
    public boolean upload(LocalFile localFile) {
        // not supported
        return false;
    }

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
        return downloadUrl;
    }

    public boolean isRar() {
        return isRar;
    }

    public boolean isZip() {
        return isZip;
    }

    @Override
    public String toString() {
        return "ComicStreamerRemoteFile{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", isFolder=" + isFolder +
                '}';
    }
}
