package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric (the crash-reporting service can't be had here): with() only notes in the
 * log which kits the application started, so the code around it runs.
 */
public class Fabric {

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d("Fabric", "Started " + kit.getClass().getSimpleName() + " (local stand-in, nothing is sent)");
        }
    }
}
