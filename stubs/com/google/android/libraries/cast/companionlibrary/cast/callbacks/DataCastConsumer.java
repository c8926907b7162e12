package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;

/**
 * Stand-in for the Cast companion library's data-channel callbacks (a Chromecast is a device that
 * can't be had here): what DataCastManager tells its consumers.
 */
public interface DataCastConsumer {

    void onApplicationConnected(ApplicationMetadata appMetadata, String applicationStatus, String sessionId, boolean wasLaunched);

    boolean onApplicationConnectionFailed(int errorCode);

    void onMessageReceived(CastDevice castDevice, String namespace, String message);
}
