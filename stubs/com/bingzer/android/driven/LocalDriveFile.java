package com.bingzer.android.driven;

import com.bingzer.android.driven.contracts.Task;

import java.io.File;
import java.util.List;

/**
 * Not part of Driven: a file or folder of a LocalDrive (the local stand-in for Google Drive and
 * Dropbox). Browsing and downloading work; the members the app never uses (creating, uploading,
 * sharing, renaming, deleting, details) are unsupported.
 */
class LocalDriveFile implements RemoteFile {

    private final LocalDrive drive;
    private final String id;
    private final File file;

    LocalDriveFile(LocalDrive drive, String id, File file) {
        this.drive = drive;
        this.id = id;
        this.file = file;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getType() {
        return drive.getType();
    }

    @Override
    public List<RemoteFile> list() {
        return drive.list(this);
    }

    @Override
    public void listAsync(Task<List<RemoteFile>> task) {
        drive.listAsync(this, task);
    }

    @Override
    public boolean download(LocalFile localFile) {
        return drive.download(this, localFile);
    }

    @Override
    public void downloadAsync(LocalFile localFile, Task<Boolean> task) {
        drive.downloadAsync(this, localFile, task);
    }

    @Override
    public String getDownloadUrl() {
        return file.toURI().toString();
    }

    @Override
    public boolean hasDetails() { throw unsupported(); }

    @Override
    public boolean fetchDetails() { throw unsupported(); }

    @Override
    public void fetchDetailsAsync(Task<Boolean> task) { throw unsupported(); }

    @Override
    public RemoteFile create(String name) { throw unsupported(); }

    @Override
    public void createAsync(String name, Task<RemoteFile> task) { throw unsupported(); }

    @Override
    public RemoteFile create(LocalFile localFile) { throw unsupported(); }

    @Override
    public void createAsync(LocalFile localFile, Task<RemoteFile> task) { throw unsupported(); }

    @Override
    public RemoteFile get(String name) { throw unsupported(); }

    @Override
    public void getAsync(String name, Task<RemoteFile> task) { throw unsupported(); }

    @Override
    public boolean upload(LocalFile localFile) { throw unsupported(); }

    @Override
    public void uploadAsync(LocalFile localFile, Task<Boolean> task) { throw unsupported(); }

    @Override
    public String share(String user) { throw unsupported(); }

    @Override
    public String share(String user, int kind) { throw unsupported(); }

    @Override
    public void shareAsync(String user, Task<String> task) { throw unsupported(); }

    @Override
    public void shareAsync(String user, int kind, Task<String> task) { throw unsupported(); }

    @Override
    public boolean delete() { throw unsupported(); }

    @Override
    public void deleteAsync(Task<Boolean> task) { throw unsupported(); }

    @Override
    public boolean rename(String name) { throw unsupported(); }

    @Override
    public void renameAsync(String name, Task<Boolean> task) { throw unsupported(); }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Not used by the app");
    }
}
