/*
 * Runs the shared sync walks against Box, plus cases only Box has, through a local Box server that
 * serves the temporary cloud folder. serve starts that server and points both the auth and API
 * preference URLs at it, and stop shuts it down after each test. signIn drives the Box config
 * screen that was started for a result. It rewrites the Box login address on that page to the
 * local server, so the server's redirect reaches the WebView client. The token saved in the "Box"
 * preferences is read so the tests can tell when a refresh has replaced it.
 */
package com.jalnotor.acr.android.gauntlet;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.BoxConfigActivity_;
import com.jalnotor.acr.android.activities.SyncActivity_;
import com.jalnotor.acr.android.api.gauntlet.box.BoxApi;
import com.jalnotor.acr.android.testing.App;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.util.List;

import server.box.BoxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Box (card 3): OAuth sign-in in a WebView, then the Box API, both on the local Box server. */
public class BoxTest extends SyncWalk {

    /**
     * signInOnPage replaces this prefix with the local server address in the page's last loaded
     * URL, so the rewrite only takes effect if the login page starts with it.
     */
    private static final String BOX_LOGIN = "https://app.box.com/api/";
    private BoxServer server;

    @Override
    int card() {
        return 3;
    }

    @Override
    void serve() throws Exception {
        // Port 0 lets the server pick a free port, and port() returns the one it picked, so both
        // settings below can only be written after start returns.
        server = BoxServer.start(0, cloud);
        setting(BoxApi.PREFS_BOX_AUTH_URL, "http://127.0.0.1:" + server.port() + "/");
        setting(BoxApi.PREFS_BOX_API_URL, "http://127.0.0.1:" + server.port() + "/");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Override
    void signIn(SyncActivity_ sync) {
        runForResult(sync, BoxConfigActivity_.class, screen -> signInOnPage(screen, BOX_LOGIN, "http://127.0.0.1:" + server.port() + "/"));
    }

    private String savedToken() {
        // Stays null until a sign-in has stored an access token.
        return main.getSharedPreferences("Box", Context.MODE_PRIVATE).getString("PREFS_BOX_ACCESS_TOKEN", null);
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
        walkSignOut(BoxConfigActivity_.class);
    }

    @Test
    public void aMarkedFolderMovedOnBoxEndsTheFolderSyncWithAnError() throws Exception {
        // open leaves the screen at the root, so Series can be pressed and confirmed here to mark
        // it for sync.
        SyncActivity_ sync = open();
        press(sync, "Series");
        confirm();
        back(sync);
        // Renaming the folder in the served cloud means the marked path no longer exists on the
        // server.
        assertTrue(new File(cloud, "Series").renameTo(new File(cloud, "Moved")));

        // Card 5 is "Sync all folders". Here its screen finishes at once with the connection error
        // toast instead of a download count.
        tapCard(5);
        SyncActivity_ syncing = App.startNext(main, SyncActivity_.class);
        assertTrue(syncing.isFinishing());
        assertEquals("Could not reach the service. Check your connection.", toast());
    }

    @Test
    public void aRedirectWithAnotherStateOrARefusedCodeGivesNoToken() throws Exception {
        // The card is tapped by hand instead of calling open(), so the sign-in screen can be
        // driven step by step below.
        tapCard(card());
        SyncActivity_ sync = App.startNext(main, SyncActivity_.class);
        runForResult(sync, BoxConfigActivity_.class, screen -> {
            WebView page = screen.findViewById(R.id.boxWebview);
            String first = shadowOf(page).getLastLoadedUrl();
            // The state in this redirect does not match the login page's own. The checks that
            // follow expect no saved token, the screen still open, and a new login page loaded.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://oauth-redirect.example/oauth?code=abc&state=forged");
            App.idle();
            assertNull(savedToken());
            assertFalse(screen.isFinishing());
            assertNotEquals("a new login page", first, shadowOf(page).getLastLoadedUrl());
            // Takes the state from the freshly loaded page, so the next redirect passes the state
            // check and only its code is refused.
            String state = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("state");
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://oauth-redirect.example/oauth?code=refused&state=" + state);
            App.idle();
            assertEquals("Sign-in failed. Please try again.", toast());
            // A refused code also loads a new login page, whose state differs from the one just
            // used.
            assertNotEquals("a new login page", state, Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("state"));
            // After both failures, a normal sign-in still succeeds on the same screen, and the
            // root then lists Series.
            signInOnPage(screen, BOX_LOGIN, "http://127.0.0.1:" + server.port() + "/");
        });
        assertEquals(List.of("Series"), names(sync));
    }

    @Test
    public void anExpiredTokenIsRefreshed() throws Exception {
        SyncActivity_ sync = open();
        String token = savedToken();
        // Tokens issued so far stop working on the server, so the next listing has to refresh
        // first. The 4 names expected are Extras and the three comics; notes.txt is not listed.
        server.expireAccessTokens();
        tap(sync, "Series");
        assertEquals(4, names(sync).size());
        assertNotEquals(token, savedToken());
    }
}
