/*
 * Connects the app to Box and keeps its sign-in alive. initApiForAuth and
 * getAccessTokenFromWebview turn the login code into a token, and saveAccessToken stores it and
 * builds the data service that sends it with each request. getFolder and download go through
 * prepareAccess before they use that service. The singleton holds two Retrofit services between
 * calls, one for each host; the data one is rebuilt whenever a token is saved and is dropped by
 * clearCredentials. Folder replies become CloudRemoteFile entries tied to the caller's
 * StorageProvider.
 */
package com.jalnotor.acr.android.api.gauntlet.box;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalnotor.acr.android.api.gauntlet.CloudRemoteFile;
import com.jalnotor.acr.android.api.gauntlet.GauntletAbstractAuthActivity;
import com.jalnotor.acr.android.api.gauntlet.GauntletHelper;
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
 * Box over its REST API. The token calls use the auth host, the data calls the API host; both
 * hosts are settings. The token is kept as JSON in the private preferences file "Box" and
 * refreshed when it has expired or Box answers 401.
 */
@EBean(scope = EBean.Scope.Singleton)
public class BoxApi {

    /**
     * Settings holding the hosts, read when a service is built.
     */
    public static final String PREFS_BOX_AUTH_URL = "pref_box_auth_url";
    public static final String PREFS_BOX_API_URL = "pref_box_api_url";
    private static final String DEFAULT_BOX_AUTH_URL = "https://app.box.com/api/";
    private static final String DEFAULT_BOX_API_URL = "https://api.box.com/2.0/";
    private static final String PREFS_NAME = "Box";
    private static final String PREFS_BOX_ACCESS_TOKEN = "PREFS_BOX_ACCESS_TOKEN";
    /**
     * Passed with each folderItems call; getFolder makes a single such call per folder.
     */
    private static final int MAX_ITEMS = 1000;

    @RootContext
    Context context;

    /**
     * Null until initApiForAuth runs; getAccessTokenFromWebview does not build it, while
     * refreshAccessToken does.
     */
    private IBoxService authService;
    /**
     * Carries the token that was in force when it was built, so every new token needs a new
     * instance. It is null before sign-in and after clearCredentials, and also in a fresh process,
     * where prepareAccess rebuilds it from the stored token.
     */
    private IBoxService boxService;
    private Gson gson = new Gson();

    /**
     * Built afresh on each call, so a changed auth host setting takes effect at the next sign-in
     * or refresh.
     */
    public void initApiForAuth() {
        String serverUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREFS_BOX_AUTH_URL, DEFAULT_BOX_AUTH_URL);
        authService = new RestAdapter.Builder()
                .setEndpoint(serverUrl).build()
                .create(IBoxService.class);
    }

    /**
     * @return false if no access token is given
     */
    public boolean initApiForAccess(final String accessToken) {
        if (Strings.isNullOrEmpty(accessToken))
            return false;

        String serverUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREFS_BOX_API_URL, DEFAULT_BOX_API_URL);
        // The token is captured once here; a refreshed token reaches requests only through the new
        // service that saveAccessToken builds.
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("Authorization", "Bearer " + accessToken);
            }
        };

        boxService = new RestAdapter.Builder()
                .setEndpoint(serverUrl)
                .setRequestInterceptor(requestInterceptor)
                .build()
                .create(IBoxService.class);
        return true;
    }

    /**
     * Exchanges the code from the login page for a token (initApiForAuth must have run).
     *
     * @return true if a valid token was obtained and stored
     */
    public boolean getAccessTokenFromWebview(String code) {
        // A RetrofitError from the token call is not caught here and reaches the caller.
        return saveAccessToken(authService.authToken("authorization_code", code,
                GauntletHelper.BOX_CLIENT_ID, GauntletHelper.BOX_SECRET,
                GauntletAbstractAuthActivity.REDIRECT_URI));
    }

    private boolean saveAccessToken(BoxAccessToken boxAccessToken) {
        // A reply with an error, or without an access token, leaves the stored token as it was and
        // returns false.
        if (boxAccessToken == null || !Strings.isNullOrEmpty(boxAccessToken.error)
                || Strings.isNullOrEmpty(boxAccessToken.accessToken))
            return false;

        // commit writes synchronously, so the token is stored before the data service that uses it
        // is built.
        getPreferences().edit().putString(PREFS_BOX_ACCESS_TOKEN, gson.toJson(boxAccessToken)).commit();
        return initApiForAccess(boxAccessToken.accessToken);
    }

    /**
     * A refresh token the auth host refuses drops the saved credentials, so the next visit signs
     * in again.
     */
    private boolean refreshAccessToken() {
        BoxAccessToken boxAccessToken = getAccessFromCache();
        if (boxAccessToken == null)
            return false;

        // Rebuilt here so a refresh also works when no sign-in screen has run in this process.
        initApiForAuth();
        try {
            return saveAccessToken(authService.refreshToken("refresh_token",
                    boxAccessToken.refreshToken,
                    GauntletHelper.BOX_CLIENT_ID,
                    GauntletHelper.BOX_SECRET));
        } catch (RetrofitError ex) {
            // Only an answer from the host, of any status, drops the credentials; a network
            // failure leaves no response and keeps them for a later try.
            if (ex.getResponse() != null) {
                clearCredentials();
            }
            return false;
        }
    }

    /**
     * Refreshes an expired token before a call.
     */
    private boolean prepareAccess() {
        BoxAccessToken boxAccessToken = getAccessFromCache();
        if (boxAccessToken == null)
            return false;

        // With expiresIn 3600 and creationTime t, the token counts as expired from t + 3,600,000
        // ms on, and the refresh then replaces both services.
        if (boxAccessToken.isExpired())
            return refreshAccessToken();

        // A service that is already built is reused; in a new process the stored token builds it
        // again.
        return boxService != null || initApiForAccess(boxAccessToken.accessToken);
    }

    private static boolean isUnauthorized(RetrofitError ex) {
        // A RetrofitError without a response, such as a network failure, is never taken for a 401.
        return ex.getResponse() != null && ex.getResponse().getStatus() == 401;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getAccessTokenFromCache() {
        BoxAccessToken boxAccessToken = getAccessFromCache();
        if (boxAccessToken == null)
            return null;

        return boxAccessToken.accessToken;
    }

    public BoxAccessToken getAccessFromCache() {
        String accessTokenJson = getPreferences().getString(PREFS_BOX_ACCESS_TOKEN, null);
        if (accessTokenJson == null)
            return null;

        return gson.fromJson(accessTokenJson, BoxAccessToken.class);
    }

    /**
     * Only checks that a token is stored, not that it is valid or unexpired.
     */
    public boolean isAuthenticated() {
        return getPreferences().contains(PREFS_BOX_ACCESS_TOKEN);
    }

    public void clearCredentials() {
        getPreferences().edit().remove(PREFS_BOX_ACCESS_TOKEN).commit();
        // Dropping the service keeps the old token's header from being reused; prepareAccess then
        // returns false until a new sign-in.
        boxService = null;
    }

    /**
     * Returns null when the folder cannot be fetched; on a 401 the token is refreshed and the call
     * made once more.
     */
    public BoxData getFolder(String folderId) {
        try {
            if (!prepareAccess())
                return null;

            try {
                return boxService.folderItems(folderId, MAX_ITEMS);
            } catch (RetrofitError ex) {
                // Only a 401 is retried, and only once. refreshAccessToken has replaced boxService
                // by then, so the second call carries the new token. A failure of that second call
                // falls to the outer catch.
                if (!isUnauthorized(ex) || !refreshAccessToken())
                    return null;

                return boxService.folderItems(folderId, MAX_ITEMS);
            }
        } catch (RetrofitError ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Always returns a list, which is empty when the folder reply or its items are null.
     */
    public List<RemoteFile> convertBoxDataToRemoteFiles(StorageProvider storageProvider, BoxData dataFolder) {
        List<RemoteFile> listRemoteFiles = new ArrayList<RemoteFile>();

        if (dataFolder != null && dataFolder.listItems != null) {
            // isFolder becomes isDirectory, which lets CloudRemoteFile.list() pass folders back to
            // the provider.
            for (BoxItem item : dataFolder.listItems) {
                // Downloads use the item id, so no download URL is kept.
                listRemoteFiles.add(new CloudRemoteFile(storageProvider, item.id, item.name, "", item.isFolder()));
            }
        }
        return listRemoteFiles;
    }

    public boolean download(RemoteFile remoteFile, LocalFile localFile) {
        InputStream inputStream = null;
        try {
            // Returns before touching the local file, so an existing file is kept when no token is
            // available.
            if (!prepareAccess())
                return false;

            Response response;
            try {
                response = boxService.downloadFile(remoteFile.getId());
            } catch (RetrofitError ex) {
                // The same single retry after a 401 as in getFolder; any error of the retry
                // reaches the catch below, which removes the file.
                if (!isUnauthorized(ex) || !refreshAccessToken())
                    return false;

                response = boxService.downloadFile(remoteFile.getId());
            }

            // The body is copied into the local file before true is returned; the finally block
            // closes the stream on every path.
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
