package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (the crash-reporting service can't be had here): exceptions the code
 * reports are written to the log instead of being sent.
 */
public class Crashlytics extends Kit {

    private static Crashlytics instance;

    public final Core core = new Core();

    public Crashlytics() {
        instance = this;
    }

    public static synchronized Crashlytics getInstance() {
        if (instance == null) {
            instance = new Crashlytics();
        }
        return instance;
    }

    public static void logException(Throwable throwable) {
        getInstance().core.logException(throwable);
    }

    /** What {@code Crashlytics.getInstance().core} reports to. */
    public static class Core {

        public void logException(Throwable throwable) {
            Log.e("Crashlytics", "Reported exception (local stand-in, nothing is sent)", throwable);
        }
    }
}
