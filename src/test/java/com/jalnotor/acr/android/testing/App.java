package com.jalnotor.acr.android.testing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.jalnotor.acr.android.MainActivity_;

import org.androidannotations.api.BackgroundExecutor;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the program as the phone would, for the tests: @Background work runs at once on the
 * calling thread, and idle() runs what is posted to the main thread.
 */
public class App {

    /** Starts the launcher activity and lets its start-up finish. */
    public static MainActivity_ startMain() {
        BackgroundExecutor.setExecutor(Runnable::run);
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        idle();
        return activity;
    }

    /** Runs the main thread's queue until nothing is left, delayed posts included. */
    public static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        }
    }

    /**
     * Runs the main thread and moves the test clock on until `done` holds: other threads' delayed
     * work (Picasso's dispatcher, Parse's answers, page loaders) waits on that clock.
     */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("gave up waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            idle();
        }
    }

    /** Builds and starts the activity that `from` asked to start last, as the system would. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }
}
