/*
 * Manages OneDrive OAuth tokens and folder and file requests through one Retrofit service that is
 * rebuilt for two hosts: the login host for token exchanges and the API host for everything else.
 * A token obtained from an authorization code or a refresh token is cached as JSON in preferences,
 * and its access token is appended to every API request. getFolder lists a folder and, on a 401 or
 * an expired token, refreshes once and retries; listings become CloudRemoteFile objects. Each init
 * call replaces the service field, so the host a call reaches depends on which init ran last.
 */
package com.jalnotor.acr.android.api.gauntlet.onedrive;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalnotor.acr.android.api.gauntlet.CloudRemoteFile;
import com.jalnotor.acr.android.api.gauntlet.GauntletAbstractAuthActivity;
import com.jalnotor.acr.android.api.gauntlet.GauntletHelper;
import com.jalnotor.acr.android.api.gauntlet.box.BoxAccessToken;
import com.jalnotor.acr.android.tools.PrefsManager;
import com.jalnotor.acr.android.tools.Strings;
import com.bingzer.android.driven.LocalFile;
import com.bingzer.android.driven.RemoteFile;
import com.bingzer.android.driven.StorageProvider;
import com.bingzer.android.driven.utils.IOUtils;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * AndroidAnnotations keeps one instance for the application, so the service and its current host
 * are shared by all callers.
 */
@EBean(scope = EBean.Scope.Singleton)
public class OnedriveApi {

    /**
     * Formatted with the client id, the redirect URI and a state value, in that order.
     */
    public static final String LOGIN_URL = "https://login.live.com/oauth20_authorize.srf?client_id=%s&scope=wl.signin wl.basic wl.skydrive wl.offline_access&response_type=code&redirect_uri=%s&display=touch&state=%s";
    /**
     * Preference key for the whole cached token, stored as JSON.
     */
    private static final String PREFS_ONEDRIVE_ACCESS_TOKEN = "PREFS_ACCESS_TOKEN";
    /**
     * Settings holding the login and API hosts, read when the service is built.
     */
    public static final String PREFS_ONEDRIVE_LOGIN_URL = "pref_onedrive_login_url";
    public static final String PREFS_ONEDRIVE_API_URL = "pref_onedrive_api_url";
    @RootContext
    Context context;
    private RestAdapter restAdapter;
    private IOnedriveService onedriveService;

    /**
     * Initialize the REST api
     */
    public void initApiForAuth() {
        // Endpoint comes from the login URL setting; no access token is attached, since token
        // requests send their credentials as form fields.
        final String serverUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFS_ONEDRIVE_LOGIN_URL, "https://login.live.com/");
        restAdapter = new RestAdapter.Builder()
                .setEndpoint(serverUrl).build();

        onedriveService = restAdapter.create(IOnedriveService.class);
    }

    /**
     * Initialize the REST api for access
     *
     * @return false if no access token is given
     */
    public boolean initApiForAccess(final String accessToken) {
        // A null or empty token returns false and leaves the current service in place.
        if (Strings.isNullOrEmpty(accessToken))
            return false;

        final String serverUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFS_ONEDRIVE_API_URL, OnedriveStorage.ONEDRIVE_API_HOST);
        // Every request made through this service gets the token as an access_token query
        // parameter.
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addQueryParam("access_token", accessToken);
            }
        };

        restAdapter = new RestAdapter.Builder()
                .setEndpoint(serverUrl)
                .setRequestInterceptor(requestInterceptor)
                .build();

        onedriveService = restAdapter.create(IOnedriveService.class);
        return true;
    }

    /**
     * Get the access token from webview
     *
     * @param code authorization code
     * @return true if a valid token was obtained
     */
    public boolean getAccessTokenFromWebview(final String code) {
        // Calls whatever service the last init built, so the login host is expected here, as
        // getFolder arranges with initApiForAuth before its own refresh.
        Gson gson = new Gson();

        String accessTokenJson = PrefsManager.getString(PREFS_ONEDRIVE_ACCESS_TOKEN);
        BoxAccessToken boxAccessToken;

        // A given code is exchanged for a token. Without one, the cached refresh token is
        // exchanged for a new one, and with no cached token either there is nothing to exchange.
        if (code != null) {
            boxAccessToken = onedriveService.authToken("authorization_code",
                    code,
                    GauntletHelper.ONEDRIVE_CLIENT_ID,
                    GauntletHelper.ONEDRIVE_SECRET,
                    GauntletAbstractAuthActivity.REDIRECT_URI);
        } else {
            if (accessTokenJson == null)
                return false;
            boxAccessToken = gson.fromJson(accessTokenJson, BoxAccessToken.class);
            boxAccessToken = onedriveService.refreshToken("refresh_token",
                    boxAccessToken.refreshToken,
                    GauntletHelper.ONEDRIVE_CLIENT_ID,
                    GauntletHelper.ONEDRIVE_SECRET);
        }

        // A missing token or a non-empty error field returns false and leaves the cache unchanged.
        if (boxAccessToken == null || !Strings.isNullOrEmpty(boxAccessToken.error))
            return false;

        // On success the new token replaces the cache and the service is rebuilt for the API host.
        PrefsManager.edit(PREFS_ONEDRIVE_ACCESS_TOKEN, gson.toJson(boxAccessToken));
        initApiForAccess(boxAccessToken.accessToken);
        return true;
    }

    public String getAccessTokenFromCache() {
        BoxAccessToken boxAccessToken = getAccessFromCache();
        if (boxAccessToken == null)
            return null;

        return boxAccessToken.accessToken;
    }

    public BoxAccessToken getAccessFromCache() {
        Gson gson = new Gson();
        String accessTokenJson = PrefsManager.getString(PREFS_ONEDRIVE_ACCESS_TOKEN);
        if (accessTokenJson == null)
            return null;

        return gson.fromJson(accessTokenJson, BoxAccessToken.class);
    }

    /**
     * Only checks that a token is cached; an expired token still counts.
     */
    public boolean isAuthenticated() {
        return PrefsManager.getString(PREFS_ONEDRIVE_ACCESS_TOKEN) != null;
    }

    public void clearCredentials() {
        // Writes null under the token key, which the null checks in this class read as signed out.
        PrefsManager.edit(PREFS_ONEDRIVE_ACCESS_TOKEN, null);
    }

    public OnedriveData getFolder(String folderId) {
        OnedriveData dataFolder = null;
        // Set only by a 401, which forces a refresh even when the cached token is not expired.
        boolean tryRefreshTokenOnFailure = false;
        try {
            // Folder id "0" is answered by allFolders, wrapped as a one-item list, instead of the
            // folders call.
            if (folderId.equals("0")) {
                dataFolder = new OnedriveData();
                dataFolder.listItems = new ArrayList<OnedriveItem>();
                dataFolder.listItems.add(onedriveService.allFolders());
            } else {
                dataFolder = onedriveService.folders(folderId);
            }
        } catch (RetrofitError ex) {
            dataFolder = null;
            // No response means no HTTP status came back; null is returned and the credentials
            // stay.
            if (ex.getResponse() == null) {
                return null;
            }

            if (ex.getResponse().getStatus() == 401) {
                tryRefreshTokenOnFailure = true;
            }
        }
        Log.d("ACR", "Should refresh: " + tryRefreshTokenOnFailure);

        // Reached only after an HTTP error. Example: a 500 with an unexpired token clears the
        // credentials and returns null, while a 401, or any error with an expired token, refreshes
        // and retries.
        if (dataFolder == null) {
            BoxAccessToken boxAccessToken = getAccessFromCache();

            if (boxAccessToken == null) {
                clearCredentials();
                return null;
            }

            if (boxAccessToken.isExpired() || tryRefreshTokenOnFailure) {
                Gson gson = new Gson();
                // The refresh call goes to the login host, so the service is switched there first
                // and back to the API host right after.
                initApiForAuth();

                Log.d("ACR", "Refreshing token");
                boxAccessToken = onedriveService.refreshToken("refresh_token",
                        boxAccessToken.refreshToken,
                        GauntletHelper.ONEDRIVE_CLIENT_ID,
                        GauntletHelper.ONEDRIVE_SECRET);
                PrefsManager.edit(PREFS_ONEDRIVE_ACCESS_TOKEN, gson.toJson(boxAccessToken));
                initApiForAccess(boxAccessToken.accessToken);

                // Single retry; a RetrofitError here is not caught and reaches the caller.
                if (folderId.equals("0")) {
                    dataFolder = new OnedriveData();
                    dataFolder.listItems = new ArrayList<OnedriveItem>();
                    dataFolder.listItems.add(onedriveService.allFolders());
                } else {
                    dataFolder = onedriveService.folders(folderId);
                }
            } else {
                clearCredentials();
                return null;
            }
        }
        return dataFolder;
    }

    public List<RemoteFile> convertOnedriveDataToRemoteFiles(StorageProvider storageProvider, OnedriveData dataFolder) {
        List<RemoteFile> listRemoteFiles = new ArrayList<RemoteFile>();

        // Null data or a null item list gives an empty list; each item becomes one CloudRemoteFile
        // with an empty fourth argument and its folder flag taken from the item type.
        if (dataFolder != null && dataFolder.listItems != null) {
            for (OnedriveItem item : dataFolder.listItems) {
                CloudRemoteFile remoteFile = new CloudRemoteFile(storageProvider,
                        item.id,
                        item.name,
                        "",
                        item.isFolder());

                listRemoteFiles.add(remoteFile);
            }
        }
        return listRemoteFiles;
    }

    public boolean download(RemoteFile remoteFile, LocalFile localFile) {
        boolean success = false;
        try {
            // The remote file's id is the item id; a null response or any exception returns false.
            Response responseBody = onedriveService.downloadComic(remoteFile.getId());

            if (responseBody != null) {
                InputStream inputStream = responseBody.getBody().in();
                IOUtils.copyFile(inputStream, localFile.getFile());
                success = true;
            }
        } catch (Exception ignored) {
        }

        return success;
    }
}
