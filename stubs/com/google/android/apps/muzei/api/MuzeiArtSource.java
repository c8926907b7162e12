package com.google.android.apps.muzei.api;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Stand-in for the Muzei API's MuzeiArtSource (Muzei, the host app that runs art sources, can't be
 * had here). Each start of the service is Muzei calling the source: the first one enables it
 * (onEnabled), later ones ask for an update (onUpdate). What the source publishes and the time of
 * its next update are kept in its SharedPreferences file PREFS_NAME, under the KEY_ names below.
 */
public abstract class MuzeiArtSource extends IntentService {

    public static final String PREFS_NAME = "muzei_art_source";
    public static final String KEY_TITLE = "artwork_title";
    public static final String KEY_IMAGE_URI = "artwork_image_uri";
    public static final String KEY_NEXT_UPDATE = "next_update_time";
    private static final String KEY_ENABLED = "enabled";

    public MuzeiArtSource(String name) {
        super(name);
    }

    protected void onEnabled() {
    }

    protected abstract void onUpdate(int reason);

    protected final void scheduleUpdate(long scheduledUpdateTimeMillis) {
        prefs().edit().putLong(KEY_NEXT_UPDATE, scheduledUpdateTimeMillis).commit();
    }

    protected final void publishArtwork(Artwork artwork) {
        prefs().edit()
                .putString(KEY_TITLE, artwork.title)
                .putString(KEY_IMAGE_URI, artwork.imageUri == null ? null : artwork.imageUri.toString())
                .commit();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!prefs().getBoolean(KEY_ENABLED, false)) {
            prefs().edit().putBoolean(KEY_ENABLED, true).commit();
            onEnabled();
        } else {
            onUpdate(0);
        }
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }
}
