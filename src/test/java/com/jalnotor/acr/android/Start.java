/*
 * Runs as a single Robolectric test on a 360 × 640 dp xhdpi screen with native graphics, so the
 * drawn screen is a real bitmap. The servers are bound to free ports first and their addresses
 * written into the default shared preferences before the activity is built, since start-up reads
 * them from there. Background work then runs inline and the main looper is drained, so start-up
 * has finished before the snapshot and the text dump.
 */
package com.jalnotor.acr.android;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import fi.iki.elonen.NanoHTTPD;
import server.box.BoxServer;
import server.cerberus.CerberusServer;
import server.comicstreamer.ComicStreamerServer;
import server.onedrive.OnedriveServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the local replacements of the app's servers (stubs/server, the
 * cloud ones serving the folder named by -Dcloud.folder) and points the app's settings at them,
 * launches MainActivity_ as the phone would, lets start-up finish, saves a picture of the screen as
 * target/start-<program>.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // Defaults to target/cloud when -Dcloud.folder is not given; mkdirs creates the folder if
        // it is missing, so the servers can serve an empty folder on a first run.
        File cloud = new File(System.getProperty("cloud.folder", "target/cloud"));
        cloud.mkdirs();
        // Port 0 asks the system for any free port; the actual ports are read back through getUrl
        // and port().
        CerberusServer cerberus = new CerberusServer(0);
        cerberus.start();
        BoxServer box = BoxServer.start(0, cloud);
        OnedriveServer onedrive = OnedriveServer.start(0, cloud);
        ComicStreamerServer comicStreamer = ComicStreamerServer.start(0, cloud);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the values are in place before the activity is built and
        // reads them.
        settings.edit().putString("pref_cerberus_url", cerberus.getUrl())
                .putString("pref_box_auth_url", "http://127.0.0.1:" + box.port() + "/")
                .putString("pref_box_api_url", "http://127.0.0.1:" + box.port() + "/")
                .putString("pref_onedrive_login_url", "http://127.0.0.1:" + onedrive.port() + "/")
                .putString("pref_onedrive_api_url", "http://127.0.0.1:" + onedrive.port() + "/").commit();
        // This server's address is not written into the settings; its port is only printed.
        System.out.println("ComicStreamer server for the sync screen: 127.0.0.1 port " + comicStreamer.port());

        // AndroidAnnotations background tasks now run on the calling thread, so what they post
        // lands in the main looper queue that the loop below drains.
        BackgroundExecutor.setExecutor(Runnable::run);
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // Twenty rounds of draining the main looper with 50 ms pauses, about one second in all,
        // give callbacks posted during start-up time to arrive and run.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        View root = activity.getWindow().getDecorView();
        // The decor view has its laid-out size by now; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The name comes from -Dprogram, comic by default, giving target/start-comic.png;
        // FileOutputStream fails if the target folder does not exist.
        File png = new File("target", "start-" + System.getProperty("program", "comic") + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value does not matter for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getPackageName() + "; screen saved as " + png.getAbsolutePath());
        System.out.println("Texts on screen:");
        printTexts(root);
        for (NanoHTTPD server : new NanoHTTPD[]{cerberus, box, onedrive, comicStreamer}) {
            server.stop();
        }
    }

    /**
     * Depth-first walk that prints each shown, non-empty TextView in child order; a hidden view is
     * skipped along with all of its children.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
