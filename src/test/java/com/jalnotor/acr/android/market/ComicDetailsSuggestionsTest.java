/*
 * These tests check comic details against a local metadata server. Before each test the server
 * starts and its URL is stored in the default preferences under the key the helper reads; after
 * each test the server stops. Details are opened as the library's edit does, and the suggestions
 * button fills series, publisher and tags from the server's answer. Saving with upload ticked
 * sends the edited fields, which the server then suggests for that comic, also under a new name.
 */
package com.jalnotor.acr.android.market;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.ComicDetailsActivity_;
import com.jalnotor.acr.android.api.cerberus.CerberusHelper;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.testing.Fixtures;
import com.jalnotor.acr.android.tools.DataContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.cerberus.CerberusServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Comic details asks the metadata service (the local Cerberus stand-in) for suggestions and uploads. */
@RunWith(RobolectricTestRunner.class)
public class ComicDetailsSuggestionsTest {

    private CerberusServer service;

    @Before
    public void startService() throws Exception {
        service = new CerberusServer(0);
        service.start();
        // The URL is committed before any activity starts, so the details screen sends its queries
        // to this server.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(CerberusHelper.PREFS_CERBERUS_URL, service.getUrl()).commit();
    }

    @After
    public void stopService() {
        service.stop();
    }

    @Test
    public void aComicTheServiceKnowsOffersSuggestionsThatFillTheFields() throws Exception {
        Fixtures.cbz("Comics", "Night_Patrol_01.cbz", 2);
        ComicDetailsActivity_ details = details(App.startMain(), "Night Patrol 01");

        View useSuggestions = details.findViewById(R.id.useSuggestionsButton);
        // The button shows because the server knows this comic.
        assertEquals(View.VISIBLE, useSuggestions.getVisibility());
        useSuggestions.performClick();
        assertEquals("Night Patrol", field(details, R.id.comicSeries).getText().toString());
        assertEquals("Lantern Press", field(details, R.id.comicPublisher).getText().toString());
        // Tags arrive joined, each followed by a comma.
        assertEquals("crime,city,", field(details, R.id.comicTags).getText().toString());
    }

    @Test
    public void savingWithUploadTickedMakesTheServiceSuggestItAlsoAfterARename() throws Exception {
        Fixtures.cbz("Comics", "Quiet_Street.cbz", 2);
        MainActivity_ main = App.startMain();
        ComicDetailsActivity_ details = details(main, "Quiet Street");
        assertEquals("unknown to the service", View.GONE, details.findViewById(R.id.useSuggestionsButton).getVisibility());

        field(details, R.id.comicSeries).setText("Street Tales");
        field(details, R.id.comicPublisher).setText("Brick Books");
        ((CheckBox) details.findViewById(R.id.uploadCheckbox)).setChecked(true);
        // Validate saves and, with the box ticked, uploads, then closes the screen.
        shadowOf(details).clickMenuItem(R.id.action_validate);
        assertTrue(details.isFinishing());
        assertSuggests(details(main, "Quiet Street"), "Street Tales");

        details = details(main, "Quiet Street");
        // Renaming and uploading again keeps the suggestion under the new name.
        field(details, R.id.comicName).setText("Quiet Street Omnibus");
        ((CheckBox) details.findViewById(R.id.uploadCheckbox)).setChecked(true);
        shadowOf(details).clickMenuItem(R.id.action_validate);
        assertSuggests(details(main, "Quiet Street Omnibus"), "Street Tales");
    }

    /** Opens the details as the library's "edit" does. */
    private static ComicDetailsActivity_ details(MainActivity_ main, String comicName) {
        // editComic starts the details screen for that comic, and startNext builds the activity
        // from that intent.
        main.editComic(DataContainer.getInstance().getComicByName(comicName));
        return App.startNext(main, ComicDetailsActivity_.class);
    }

    private static void assertSuggests(ComicDetailsActivity_ details, String series) {
        // Series is cleared first, so the assertion sees only what the suggestion writes.
        field(details, R.id.comicSeries).setText("");
        details.findViewById(R.id.useSuggestionsButton).performClick();
        assertEquals(series, field(details, R.id.comicSeries).getText().toString());
    }

    private static EditText field(ComicDetailsActivity_ details, int id) {
        return details.findViewById(id);
    }
}
