package com.bingzer.android.driven;

import com.bingzer.android.driven.contracts.Task;

import java.util.List;

/**
 * Stand-in for Driven's RemoteFile: a file or folder on a storage provider, with the members the
 * project's remote files implement.
 */
public interface RemoteFile {

    String getId();

    boolean isDirectory();

    boolean hasDetails();

    boolean fetchDetails();

    void fetchDetailsAsync(Task<Boolean> task);

    String getName();

    String getType();

    RemoteFile create(String name);

    void createAsync(String name, Task<RemoteFile> task);

    RemoteFile create(LocalFile localFile);

    void createAsync(LocalFile localFile, Task<RemoteFile> task);

    RemoteFile get(String name);

    void getAsync(String name, Task<RemoteFile> task);

    List<RemoteFile> list();

    void listAsync(Task<List<RemoteFile>> task);

    boolean download(LocalFile localFile);

    void downloadAsync(LocalFile localFile, Task<Boolean> task);

    boolean upload(LocalFile localFile);

    void uploadAsync(LocalFile localFile, Task<Boolean> task);

    String share(String user);

    String share(String user, int kind);

    void shareAsync(String user, Task<String> task);

    void shareAsync(String user, int kind, Task<String> task);

    boolean delete();

    void deleteAsync(Task<Boolean> task);

    boolean rename(String name);

    void renameAsync(String name, Task<Boolean> task);

    String getDownloadUrl();
}
