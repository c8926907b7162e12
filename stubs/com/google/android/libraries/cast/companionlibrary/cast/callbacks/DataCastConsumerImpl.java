package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;

/**
 * Stand-in for the Cast companion library's empty DataCastConsumer, which consumers extend to
 * override only the callbacks they need. A failed connection is left unhandled (false).
 */
public class DataCastConsumerImpl implements DataCastConsumer {

    @Override
    public void onApplicationConnected(ApplicationMetadata appMetadata, String applicationStatus, String sessionId, boolean wasLaunched) {
    }

    @Override
    public boolean onApplicationConnectionFailed(int errorCode) {
        return false;
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }
}
