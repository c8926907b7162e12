/*
 * Robolectric test of casting the reader's pages. Nothing is sent while no device is connected.
 * After a connection, each page shown sends an image message with a URL on the device's Wi-Fi
 * address, port 9001, and a double tap sends a zoom message. The same port on loopback serves the
 * page images, and a name that is not a page number gets 404. doubleTap delivers two down/up pairs
 * at the view's centre, 60 ms apart.
 */
package com.jalnotor.acr.android.snapshots;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.libraries.cast.companionlibrary.cast.DataCastManager;
import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.activities.ComicActivity_;
import com.jalnotor.acr.android.api.cast.CastHelper;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.testing.Fixtures;
import com.jalnotor.acr.android.tools.NetworkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChromecastTest {

    @Test
    public void aConnectedDeviceIsSentThePageUrlAndZoomAndHeimdallServesThePage() throws Exception {
        Fixtures.cbz("Comics", "Saga 1.cbz", 3);
        MainActivity_ main = App.startMain();
        ComicActivity_ reader = Steps.openFromLibrary(main, ComicActivity_.class);
        DataCastManager cast = CastHelper.getDataCastManager(reader);
        reader.comicPager.setCurrentItem(1);
        App.idle();
        // Turning to index 1 before any device is connected sends nothing.
        assertEquals(Collections.emptyList(), cast.getSentMessages());

        // Connecting sends the page on screen, index 1, and turning to index 2 then sends 2.png.
        // That makes 1.png and 2.png the first two messages.
        cast.connectDevice();
        reader.comicPager.setCurrentItem(2);
        App.idle();
        ImageView page = reader.comicPager.findViewWithTag("Page2");
        // The double tap needs a drawn page, so the test waits for its drawable.
        App.waitFor("the snapshot screen", () -> page.getDrawable() != null);
        doubleTap(page);
        String address = "http://" + NetworkHelper.getCurrentAddressOnWifi(reader) + ":9001/ACR/";
        List<String> sent = cast.getSentMessages();
        assertEquals(Arrays.asList("{\"type\": \"image\", \"content\": \"" + address + "1.png\"}",
                "{\"type\": \"image\", \"content\": \"" + address + "2.png\"}"), sent.subList(0, 2));
        // Zoomed twice around the middle, the page's top is above the view's.
        assertTrue(sent.get(2), sent.get(2).matches("\\{\"type\": \"zoom\", \"level\": \"2\\.0\", \"topLevel\": \"-\\d+\\.\\d+\" }"));
        // Exactly the two images and one zoom, so no message is repeated.
        assertEquals(3, sent.size());

        // Page names are zero-based indexes while fixture pages count from one, so 2.png must hold
        // the bytes of Fixtures.page(3).
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:9001/ACR/2.png").openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(Fixtures.page(3), in.readAllBytes());
        }
        assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:9001/ACR/two.png").openConnection()).getResponseCode());
    }

    private static void doubleTap(View view) {
        long time = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Each event's down time is its own time, so each pair is a fresh tap and the 60 ms
            // step keeps the two taps close enough to count as a double tap.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
            time += 60;
        }
    }
}
