/*
 * Wallpaper art source that publishes the cover of the user's last read comic, titled with the
 * comic's name. Enabling the source runs an update at once, and each update schedules the next one
 * four hours out before doing any other work, so the cycle keeps going even when nothing is
 * published.
 */
package com.jalnotor.acr.android.api.muzei;

import android.net.Uri;

import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.Strings;
import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.MuzeiArtSource;

public class MuzeiComicService extends MuzeiArtSource {

    public MuzeiComicService() {
        super("Astonishing Comic Reader");
    }

    public MuzeiComicService(String name) {
        super(name);
    }

    @Override
    protected void onEnabled() {
        super.onEnabled();
        // Publishes right away instead of waiting for the first scheduled update.
        onUpdate(0);
    }

    @Override
    protected void onUpdate(int reason) {
        // 4 * 60 * 60 * 1000 ms = 14,400,000 ms, four hours from now; it is scheduled first so the
        // early returns below still keep the cycle running.
        scheduleUpdate(System.currentTimeMillis() + 4 * 60 * 60 * 1000);

        // Loads the shared app data on first use so that the user object read below is available.
        if (!DataContainer.getInstance().isInit) {
            DataContainer.getInstance().init(this.getApplicationContext());
        }

        if (DataContainer.getInstance().user.lastReadComic == null) {
            return;
        }

        String lastReadComicCoverPath = DataContainer.getInstance().user.lastReadComic.coverPath;

        // A null or empty cover path means nothing is published on this update.
        if (!Strings.isNullOrEmpty(lastReadComicCoverPath)) {
            publishArtwork(new Artwork.Builder()
                    .title(DataContainer.getInstance().user.lastReadComic.name)
                    .imageUri(Uri.parse(lastReadComicCoverPath))
                    .build());
        }
    }


}
