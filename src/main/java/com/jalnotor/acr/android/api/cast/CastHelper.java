package com.jalnotor.acr.android.api.cast;

import android.content.Context;

import com.google.android.libraries.cast.companionlibrary.cast.DataCastManager;

/**
 * Chromecast access for the readers: pages go to the receiver as JSON messages on the app's own
 * namespace, and the receiver fetches the images from Heimdall.
 */
public class CastHelper {

    public static final String NAMESPACE = "urn:x-cast:com.jalnotor.acr.android";

    private static DataCastManager castManager;

    /**
     * The cast manager is initialised on the first call and shared afterwards.
     */
    public static synchronized DataCastManager getDataCastManager(Context context) {
        if (castManager == null) {
            castManager = DataCastManager.initialize(NAMESPACE);
        }

        return castManager;
    }

    public static boolean isChromeCastConnected(Context context) {
        return getDataCastManager(context).isConnected();
    }

    /**
     * Does nothing when no reader has initialised the cast manager yet.
     */
    public static synchronized void tryToDisconnect() {
        if (castManager != null && castManager.isConnected()) {
            castManager.disconnect();
        }
    }
}
