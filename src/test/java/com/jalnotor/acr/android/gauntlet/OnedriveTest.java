/*
 * Runs the shared sync walks, plus a token refresh case, against a local OneDrive server. serve
 * points the login and API preference URLs at it, and stop shuts it down after each test. signIn
 * rewrites the login.live.com address on the page to that server. At the root the drive itself is
 * listed as "cloud", so toTop opens it first. Tokens are read from the "appPrefs" preferences.
 */
package com.jalnotor.acr.android.gauntlet;

import android.content.Context;

import com.jalnotor.acr.android.activities.OnedriveConfigActivity_;
import com.jalnotor.acr.android.activities.SyncActivity_;
import com.jalnotor.acr.android.api.gauntlet.onedrive.OnedriveApi;

import org.junit.After;
import org.junit.Test;

import java.util.List;

import server.onedrive.OnedriveServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** OneDrive (card 4): OAuth sign-in in a WebView, then the OneDrive API, both on the local OneDrive server. */
public class OnedriveTest extends SyncWalk {

    private OnedriveServer server;

    @Override
    int card() {
        return 4;
    }

    @Override
    void serve() throws Exception {
        // Port 0 lets the server pick a free port, and the two settings use the port it reports.
        server = OnedriveServer.start(0, cloud);
        setting(OnedriveApi.PREFS_ONEDRIVE_LOGIN_URL, "http://127.0.0.1:" + server.port() + "/");
        setting(OnedriveApi.PREFS_ONEDRIVE_API_URL, "http://127.0.0.1:" + server.port() + "/");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Override
    void signIn(SyncActivity_ sync) {
        runForResult(sync, OnedriveConfigActivity_.class,
                screen -> signInOnPage(screen, "https://login.live.com/", "http://127.0.0.1:" + server.port() + "/"));
    }

    /** The root lists the drive itself. */
    @Override
    void toTop(SyncActivity_ sync) {
        // The drive is named after the served folder, which startApp creates as "cloud".
        assertEquals(List.of("cloud"), names(sync));
        tap(sync, "cloud");
    }

    private String savedToken() {
        // Stays null until a sign-in has stored a token.
        return main.getSharedPreferences("appPrefs", Context.MODE_PRIVATE).getString("PREFS_ACCESS_TOKEN", null);
    }

    @Test
    public void signsInBrowsesFoldersAndRefreshes() throws Exception {
        walkSignInBrowseAndRefresh();
    }

    @Test
    public void downloadsAComicOnceAndDeletesIt() throws Exception {
        walkDownloadAndDelete();
    }

    @Test
    public void syncsAMarkedFolder() throws Exception {
        walkFolderSync();
    }

    @Test
    public void signsOut() throws Exception {
        walkSignOut(OnedriveConfigActivity_.class);
    }

    @Test
    public void anExpiredTokenIsRefreshed() throws Exception {
        SyncActivity_ sync = open();
        String token = savedToken();
        // Tokens issued so far stop working on the server, so listing Series (Extras plus three
        // comics) must refresh and save a new token.
        server.expireAccessTokens();
        tap(sync, "Series");
        assertEquals(4, names(sync).size());
        assertNotEquals(token, savedToken());
    }
}
