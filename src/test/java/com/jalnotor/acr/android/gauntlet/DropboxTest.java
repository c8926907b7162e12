package com.jalnotor.acr.android.gauntlet;

import com.bingzer.android.driven.dropbox.app.DropboxActivity;
import com.jalnotor.acr.android.activities.SyncActivity_;

import org.junit.After;
import org.junit.Test;

/** Dropbox (card 1), served by the Driven replacement from a local folder. */
public class DropboxTest extends SyncWalk {

    @Override
    int card() {
        return 1;
    }

    @Override
    void serve() {
        System.setProperty("driven.dropbox.folder", cloud.getPath());
    }

    @After
    public void forget() {
        System.clearProperty("driven.dropbox.folder");
    }

    @Override
    void signIn(SyncActivity_ sync) {
        runForResult(sync, DropboxActivity.class, screen -> { });
    }

    /** Its own sign-in and folders; browsing, downloading and signing out take Drive's path. */
    @Test
    public void signsInAndSyncsAMarkedFolder() throws Exception {
        walkFolderSync();
    }
}
