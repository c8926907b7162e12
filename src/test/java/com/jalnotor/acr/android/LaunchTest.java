/*
 * Robolectric tests that start the main activity through the App test helper, then check what a
 * fresh start shows and how session minutes are stored.
 */
package com.jalnotor.acr.android;

import android.widget.ListView;

import com.jalnotor.acr.android.fragments.MainFragment_;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.tools.DataContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void theComicProgramStartsOnItsLibraryWithTheDrawer() {
        MainActivity_ activity = App.startMain();

        assertEquals(AcrApplication.APP_TYPE.COMIC, AcrApplication.getAppType(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof MainFragment_);
        // The title is compared with the English text, so this depends on the default resources.
        assertEquals("Library", activity.getSupportActionBar().getTitle());
        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals("header row and six screens", 7, drawer.getAdapter().getCount());
        assertEquals("Account", drawer.getAdapter().getItem(4));
    }

    @Test
    public void eachSessionMinuteIsCountedOnce() {
        MainActivity_ activity = App.startMain();
        AcrApplication application = (AcrApplication) activity.getApplication();
        // onDestroy is called twice: the stored total must still be 5, so a second call must not
        // add the same minutes again.
        application.addMinutesInThisSession(5);
        application.onDestroy();
        application.onDestroy();

        assertEquals(5, DataContainer.getInstance().user.minutesSpentOnTheApp);
    }
}
