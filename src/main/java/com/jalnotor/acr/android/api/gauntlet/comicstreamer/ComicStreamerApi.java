package com.jalnotor.acr.android.api.gauntlet.comicstreamer;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.bingzer.android.driven.LocalFile;
import com.bingzer.android.driven.RemoteFile;
import com.bingzer.android.driven.StorageProvider;
import com.bingzer.android.driven.utils.IOUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import retrofit.RestAdapter;
import retrofit.client.Response;

/**
 * Client of a ComicStreamer server. The server configuration (host with its "http://" or
 * "https://", port, API key, download method) is kept in the private preferences file
 * "ComicStreamer"; initApi must run after each change.
 */
@EBean(scope = EBean.Scope.Singleton)
public class ComicStreamerApi {

    private static final String PREFS_NAME = "ComicStreamer";
    private static final String PREFS_HOST = "PREFS_CS_HOST";
    private static final String PREFS_PORT = "PREFS_CS_PORT";
    private static final String PREFS_API_KEY = "PREFS_CS_API_KEY";
    private static final String PREFS_DOWNLOAD_MANAGER = "PREFS_CS_DOWNLOAD_MANAGER";
    private static final int DEFAULT_PORT = 32500;
    /**
     * Filled with the comic id, relative to the server url.
     */
    private static final String COMIC_DOWNLOAD_URL = "comic/%s/file";

    @RootContext
    Context context;

    private IComicStreamerService comicStreamerService;

    /**
     * The endpoint is host:port, the host with its scheme. Without a configured server the
     * service stays as it was.
     */
    public void initApi() {
        if (!hasServerConfigured())
            return;

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getServerUrl()).build();
        comicStreamerService = restAdapter.create(IComicStreamerService.class);
    }

    private String getServerUrl() {
        String host = getServerHost();
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host + ":" + getServerPort();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean hasServerConfigured() {
        return getPreferences().contains(PREFS_HOST);
    }

    public void clearSavedConfiguration() {
        getPreferences().edit().clear().commit();
        comicStreamerService = null;
    }

    public String getServerHost() {
        return getPreferences().getString(PREFS_HOST, "");
    }

    public int getServerPort() {
        return getPreferences().getInt(PREFS_PORT, DEFAULT_PORT);
    }

    public String getServerApiKey() {
        return getPreferences().getString(PREFS_API_KEY, "");
    }

    /**
     * @return true to hand downloads to the system download manager
     */
    public boolean getDownloadMethod() {
        return getPreferences().getBoolean(PREFS_DOWNLOAD_MANAGER, false);
    }

    public void saveServerConfig(String host, int port, String apiKey, boolean useDownloadManager) {
        getPreferences().edit()
                .putString(PREFS_HOST, host)
                .putInt(PREFS_PORT, port)
                .putString(PREFS_API_KEY, apiKey)
                .putBoolean(PREFS_DOWNLOAD_MANAGER, useDownloadManager)
                .commit();
    }

    /**
     * @param id comic id, or file name of its archive
     */
    public boolean exists(String id) {
        List<ComicStreamerComic> listComics = comicStreamerService.listComics(getServerApiKey()).comics;

        if (listComics != null) {
            for (ComicStreamerComic comic : listComics) {
                if (id.equals(Integer.toString(comic.id)) || id.equals(getFileName(comic.path))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Root folders of the server.
     */
    public List<ComicStreamerFolder> getFolders() {
        return comicStreamerService.folders(getServerApiKey()).listFolders;
    }

    public List<RemoteFile> convertFoldersToRemoteFiles(StorageProvider storageProvider, List<ComicStreamerFolder> listFolders, String parentPath) {
        List<RemoteFile> listRemoteFiles = new ArrayList<RemoteFile>();

        if (listFolders != null) {
            for (ComicStreamerFolder folder : listFolders) {
                listRemoteFiles.add(new ComicStreamerRemoteFile(storageProvider, folder.urlPath, folder.name, true, parentPath));
            }
        }
        return listRemoteFiles;
    }

    /**
     * Comics directly in the folder. The server filters them by the folder's path on the server,
     * which only its folder reply gives for every folder (root folders carry no parent path).
     */
    public List<ComicStreamerComic> getListComics(RemoteFile folder) {
        String folderPath = getListFoldersInFolder(folder).path;
        return comicStreamerService.listComics(getServerApiKey(), folderPath).comics;
    }

    public ComicStreamerFolders getListFoldersInFolder(RemoteFile folder) {
        return comicStreamerService.folders(folder.getId(), getServerApiKey());
    }

    /**
     * Sub-folders first, then comics, named after their archive without its extension.
     */
    public List<RemoteFile> convertComicsToRemoteFiles(StorageProvider storageProvider, List<ComicStreamerComic> listComics, List<ComicStreamerFolder> subFolders, String path) {
        List<RemoteFile> listRemoteFiles = convertFoldersToRemoteFiles(storageProvider, subFolders, path);

        if (listComics != null) {
            for (ComicStreamerComic comic : listComics) {
                String name = getFileName(comic.path);
                int extensionIndex = name.lastIndexOf('.');
                if (extensionIndex > 0) {
                    name = name.substring(0, extensionIndex);
                }

                listRemoteFiles.add(new ComicStreamerRemoteFile(storageProvider, comic.id, name, COMIC_DOWNLOAD_URL, comic.path));
            }
        }
        return listRemoteFiles;
    }

    /**
     * Last part of a server path, with "/" or "\" as separator.
     */
    private static String getFileName(String path) {
        String name = path.replace('\\', '/');
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * With the download manager, the transfer is only queued and true means it was handed over.
     */
    public boolean download(RemoteFile remoteFile, LocalFile localFile) {
        if (getDownloadMethod()) {
            try {
                Uri downloadUri = Uri.parse(getServerUrl() + "/" + remoteFile.getDownloadUrl()).buildUpon()
                        .appendQueryParameter("api_key", getServerApiKey()).build();
                DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                request.setDestinationUri(Uri.fromFile(localFile.getFile()));
                request.setTitle(localFile.getFile().getName());

                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.enqueue(request);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        InputStream inputStream = null;
        try {
            Response response = comicStreamerService.downloadComic(remoteFile.getId(), getServerApiKey());
            inputStream = response.getBody().in();
            IOUtils.copyFile(inputStream, localFile.getFile());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // A partial file would pass for a finished download.
            localFile.getFile().delete();
            return false;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception ignored) {
            }
        }
    }
}
