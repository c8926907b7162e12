/*
 * Runs the shared sync walks, plus its own cases, against a local ComicStreamer server whose
 * sign-in is a settings screen for host and port. serve starts the server on a free port and keeps
 * that port, and stop shuts the server down after each test. type fills both fields and validates
 * them from the menu. shown strips the extension because the server lists comics without one.
 */
package com.jalnotor.acr.android.gauntlet;

import android.view.View;
import android.widget.EditText;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.ComicStreamerConfigActivity_;
import com.jalnotor.acr.android.activities.SyncActivity_;
import com.jalnotor.acr.android.testing.App;

import org.junit.After;
import org.junit.Test;

import java.util.List;

import server.comicstreamer.ComicStreamerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** ComicStreamer (card 2): the user types the server's host and port; comics are named without extension. */
public class ComicStreamerTest extends SyncWalk {

    private ComicStreamerServer server;
    /**
     * Kept apart from the server, so a stopped server can be started again on the same port that
     * the app's settings already hold.
     */
    private int port;

    @Override
    int card() {
        return 2;
    }

    @Override
    void serve() throws Exception {
        server = ComicStreamerServer.start(0, cloud);
        port = server.port();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Override
    void signIn(SyncActivity_ sync) {
        runForResult(sync, ComicStreamerConfigActivity_.class, screen -> type(screen, "127.0.0.1", port));
    }

    private static void type(ComicStreamerConfigActivity_ screen, String host, int port) {
        ((EditText) screen.findViewById(R.id.syncCsHost)).setText(host);
        ((EditText) screen.findViewById(R.id.syncCsPort)).setText(String.valueOf(port));
        // With an empty host, validating shows a toast and keeps the screen open instead of
        // returning a result.
        menu(screen, R.id.action_validate);
    }

    @Override
    String shown(String file) {
        // Drops everything from the last dot on, so "Issue 1.cbz" becomes "Issue 1". Every name
        // passed in has an extension.
        return file.substring(0, file.lastIndexOf('.'));
    }

    @Test
    public void isConfiguredBrowsesFoldersAndRefreshes() throws Exception {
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
        walkSignOut(ComicStreamerConfigActivity_.class);
    }

    @Test
    public void theSettingsRefuseAMissingHostAndOpenAgainFromTheMenu() throws Exception {
        tapCard(card());
        SyncActivity_ sync = App.startNext(main, SyncActivity_.class);
        runForResult(sync, ComicStreamerConfigActivity_.class, screen -> {
            // The first attempt leaves the host empty; the screen must refuse it and stay open
            // before the real values are typed.
            type(screen, "", port);
            assertEquals("Enter the server host and a port number.", toast());
            assertFalse(screen.isFinishing());
            type(screen, "127.0.0.1", port);
        });
        assertEquals(List.of("Series"), names(sync));

        // The action_configure menu item opens the settings again for a result; its fields must
        // show the saved host and port.
        menu(sync, R.id.action_configure);
        runForResult(sync, ComicStreamerConfigActivity_.class, screen -> {
            assertEquals("http://127.0.0.1", ((EditText) screen.findViewById(R.id.syncCsHost)).getText().toString());
            assertEquals(String.valueOf(port), ((EditText) screen.findViewById(R.id.syncCsPort)).getText().toString());
            // Back cancels the settings; the sync screen must stay open.
            back(screen);
        });
        assertFalse("cancelled settings keep the screen", sync.isFinishing());
    }

    @Test
    public void anUnreachableServerShowsTheNetworkErrorUntilItAnswers() throws Exception {
        // The server is stopped before open, so the first listing fails and the network error
        // layout appears with an empty list.
        server.stop();
        SyncActivity_ sync = open();
        View error = sync.findViewById(R.id.networkErrorLayout);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(names(sync).isEmpty());

        // Restarting on the saved port makes the server reachable again at the address the app
        // already holds.
        server = ComicStreamerServer.start(port, cloud);
        // Clicking the error layout retries the listing; after idling, the error is gone and
        // Series is shown.
        error.performClick();
        App.idle();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(List.of("Series"), names(sync));
    }
}
