/*
 * Robolectric test of the Muzei art source. Reading a comic and then leaving the reader, as the
 * Home button does, records it as the last read comic with a cover path. The DataContainer
 * singleton is then cleared, so the service works only from what the app saved, as in a fresh
 * process. The service's published title, image and next update time are read back from Muzei's
 * shared preferences.
 */
package com.jalnotor.acr.android.snapshots;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.apps.muzei.api.MuzeiArtSource;
import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.activities.ComicActivity_;
import com.jalnotor.acr.android.api.muzei.MuzeiComicService;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.testing.Fixtures;
import com.jalnotor.acr.android.tools.DataContainer;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MuzeiComicServiceTest {

    @Test
    public void theLastReadComicsCoverIsPublishedWithItsNameInAFreshProcessAndTheNextUpdateScheduled() throws Exception {
        Fixtures.cbz("Comics", "Saga 1.cbz", 3);
        MainActivity_ main = App.startMain();
        // Read, then the Home button.
        ShadowInstrumentation.getInstrumentation().callActivityOnUserLeaving(Steps.openFromLibrary(main, ComicActivity_.class));
        Comic lastRead = DataContainer.getInstance().user.lastReadComic;
        assertEquals("Saga 1", lastRead.name);
        assertNotNull(lastRead.coverPath);

        // Muzei calls the art source while the app does not run: a new process, where only what
        // the app saved is left.
        ReflectionHelpers.setStaticField(DataContainer.class, "instance", null);
        long before = System.currentTimeMillis();
        Robolectric.buildIntentService(MuzeiComicService.class, new Intent()).create().handleIntent();

        SharedPreferences muzei = RuntimeEnvironment.getApplication().getSharedPreferences(MuzeiArtSource.PREFS_NAME, 0);
        assertEquals("Saga 1", muzei.getString(MuzeiArtSource.KEY_TITLE, null));
        assertEquals(lastRead.coverPath, muzei.getString(MuzeiArtSource.KEY_IMAGE_URI, null));
        // Taking off four hours (14,400,000 ms) gives the moment the update was scheduled from,
        // which must fall between just before the service ran and the check.
        long nextUpdate = muzei.getLong(MuzeiArtSource.KEY_NEXT_UPDATE, 0) - 4 * 60 * 60 * 1000;
        assertTrue(nextUpdate >= before && nextUpdate <= System.currentTimeMillis());
    }
}
