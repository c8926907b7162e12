/*
 * Robolectric tests drive the main library screen through its options menu and check what a user
 * would see: toasts, dialogs, started intents and the titles in the comics grid. Each test first
 * writes fixture files, then starts the main activity through the shared App and Ui helpers.
 * Results from other screens are fed back with receiveResult, as the system would return them.
 * Screens started for a result are read from the shadow's queues, and menu keeps those queues in
 * step so that Ui.started later sees only the screen opened afterwards.
 */
package com.jalnotor.acr.android.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.AboutActivity_;
import com.jalnotor.acr.android.activities.ComicActivity_;
import com.jalnotor.acr.android.activities.PdfActivity_;
import com.jalnotor.acr.android.activities.SettingsActivity_;
import com.jalnotor.acr.android.fragments.CollectionsFragment_;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.testing.Fixtures;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Scanner;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main menu's Import, memory card folder, Settings and About, and the rate-the-app question. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    /** Opens the screen a menu item starts for a result (the chooser, the picker, Settings). */
    private static ShadowActivity.IntentForResult menu(Activity activity, int item, int requestCode) {
        // The menu item must start an activity for a result; otherwise started is null and the
        // request code check fails with a NullPointerException.
        shadowOf(activity).clickMenuItem(item);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // startActivityForResult also puts the intent in the plain started-activity queue. Taking
        // it off here keeps a later Ui.started from returning this chooser, picker or settings
        // intent instead of the screen it leads to.
        shadowOf(activity).getNextStartedActivity();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /**
     * Runs an import as a user does. The Import item opens a chooser with request code 101, whose
     * wrapped intent asks for the CBR type, and the chosen file comes back as the result's data.
     */
    private static void importFile(MainActivity_ activity, Uri file) {
        ShadowActivity.IntentForResult chooser = menu(activity, R.id.action_import, 101);
        assertEquals("application/x-cbr", chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        // Lets the activity's posted work open the file, so callers can then check what started
        // next.
        App.idle();
    }

    @Test
    public void importPdf() throws Exception {
        File pdf = Fixtures.pdf("Download", "Manual.pdf", 2);
        ActivityController<MainActivity_> main = Ui.main();
        MainActivity_ activity = main.get();

        importFile(activity, Uri.fromFile(pdf));
        assertEquals(PdfActivity_.class.getName(), Ui.started(activity));
        // The comic's name is the file name without its extension.
        assertEquals("Manual", DataContainer.getInstance().selectedComic.name);

        // After a pause and resume, Refresh shows the imported PDF in the grid, and tapping its
        // cell opens the PDF reader again.
        main.pause().resume();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(asList("Manual"), Ui.titles(Ui.grid(activity)));
        Ui.cell(Ui.grid(activity), "Manual").performClick();
        assertEquals(PdfActivity_.class.getName(), Ui.started(activity));
    }

    @Test
    public void importComicNotDrive() throws Exception {
        Uri cbz = Uri.fromFile(Fixtures.cbz("Download", "Saga_09.cbz", 1));
        MainActivity_ activity = App.startMain();

        importFile(activity, cbz);
        // peek leaves the intent queued, so Ui.started on the next line still reads it. The comic
        // reader gets the imported URI as its data.
        assertEquals(cbz, shadowOf(activity).peekNextStartedActivity().getData());
        assertEquals(ComicActivity_.class.getName(), Ui.started(activity));

        // A document from the Drive storage provider's authority is refused with a toast and
        // nothing is opened.
        importFile(activity, Uri.parse("content://com.google.android.apps.docs.storage/document/acc%3D1%3Bdoc%3D9"));
        assertEquals("Files from Drive cannot be imported", ShadowToast.getTextOfLatestToast());
        assertNull("nothing opens", Ui.started(activity));
    }

    @Test
    public void memoryCardFolderIsScanned() throws Exception {
        // The comic sits in card/Comics under the app's files directory. The library shows it only
        // once that folder is set as the memory card path, hence the empty-list view at start.
        File card = new File(RuntimeEnvironment.getApplication().getFilesDir(), "card/Comics");
        File comic = Fixtures.cbz(card.getPath(), "Saga_05.cbz", 1);
        MainActivity_ activity = App.startMain();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyComicsList).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_sdcard);
        App.idle();
        // The folder dialog is a support DialogFragment found by its tag, and its edit field
        // starts on the default card path.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sdcard")).getDialog();
        TextView path = dialog.findViewById(R.id.sdCardPathEdit);
        assertEquals("/storage/extSdCard", path.getText().toString());
        // A folder that does not exist is refused on validate with a toast.
        path.setText("/no/such/folder");
        dialog.findViewById(R.id.sd_card_validate_btn).performClick();
        assertEquals("This folder does not exist", ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.sd_card_import_btn).performClick();
        assertEquals("Pick any file inside the folder", ShadowToast.getTextOfLatestToast());
        // Import asks the user to pick a file inside the wanted folder, through an activity
        // started for a result with request code 909.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(909, picker.requestCode);
        // A content URI carries no file path, so no folder can be derived from it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/file/12")));
        assertEquals("This file manager gives no folder path, please use another one", ShadowToast.getTextOfLatestToast());
        // A plain path: a JVM resolves "file:/..." against its working folder where a phone uses "/".
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(comic.getPath())));
        App.idle();
        // The picked file's parent folder, card/Comics here, becomes the dialog's path.
        assertEquals(card.getPath(), path.getText().toString());
        dialog.findViewById(R.id.sd_card_validate_btn).performClick();
        App.idle();
        // A folder that exists closes the dialog. Refresh then scans it, and the grid shows
        // Saga_05.cbz as "Saga 05".
        assertFalse(dialog.isShowing());

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(asList("Saga 05"), Ui.titles(Ui.grid(activity)));
    }

    /** Taps a preference's row in the settings list. */
    private static void tap(PreferenceFragment settings, String key) {
        // Rows are matched by identity against findPreference, so a key with no row in the list
        // clicks nothing.
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Lets the preference's reaction, such as a dialog, finish before the caller looks for it.
        App.idle();
    }

    @Test
    public void settingsListingAndDeleteFile() throws Exception {
        Fixtures.cbz("Comics", "Saga_01.cbz", 1);
        File saga2 = Fixtures.cbz("Comics", "Saga_02.cbz", 1);
        ActivityController<MainActivity_> main = Ui.main();
        MainActivity_ activity = main.get();
        // Three columns before the listing preference is tapped; the last assertion expects one
        // fewer after it.
        assertEquals(3, Ui.grid(activity).getNumColumns());

        ShadowActivity.IntentForResult opened = menu(activity, R.id.action_settings, 707);
        // The main screen is paused as it would be under the settings screen.
        main.pause();
        // The settings screen is built from the very intent the main screen sent, and its
        // preferences fragment sits in the content view.
        SettingsActivity_ settingsActivity = Robolectric.buildActivity(SettingsActivity_.class, opened.intent).setup().get();
        PreferenceFragment settings = (PreferenceFragment) settingsActivity.getFragmentManager().findFragmentById(android.R.id.content);
        tap(settings, "pref_organization_listing");
        tap(settings, "pref_cache");
        // The cache preference opens a dialog whose spinner lists the two library comics. Entry 1,
        // Saga 02, is picked and deleted with the positive button, which removes its file from
        // disk.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner comics = dialog.findViewById(R.id.comicsSpinner);
        assertEquals(2, comics.getCount());
        comics.setSelection(1);
        Ui.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Saga 02 has been deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(saga2.exists());

        settingsActivity.finish();
        // Settings returns RESULT_CANCELED, yet after resume the grid still shows the deletion and
        // the listing change.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        main.resume();
        App.idle();
        assertEquals(asList("Saga 01"), Ui.titles(Ui.grid(activity)));
        assertEquals("one column less in the listing", 2, Ui.grid(activity).getNumColumns());
    }

    @Test
    public void settingsStartOnCollections() {
        // commit writes the preference before the main screen starts and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_start_collections", true).commit();
        MainActivity_ activity = App.startMain();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof CollectionsFragment_);
        assertEquals("Collections", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void aboutPageAndStoreLink() throws Exception {
        MainActivity_ activity = App.startMain();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        AboutActivity_ about = App.startNext(activity, AboutActivity_.class);

        // The about screen loads a bundled HTML asset. That asset must name the app's versionName,
        // so it has to change with each version.
        assertEquals("file:///android_asset/about/about.html", shadowOf((WebView) about.findViewById(R.id.aboutWebview)).getLastLoadedUrl());
        String versionName = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        // The \A delimiter makes the Scanner read the whole asset as one token.
        assertTrue(new Scanner(about.getAssets().open("about/about.html")).useDelimiter("\\A").next().contains("Version " + versionName));
        assertFalse("not a beta", ShadowToast.showedToast("Beta mode"));

        about.findViewById(R.id.reviewLabel).performClick();
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The review label opens the app's store page with a VIEW intent.
        assertEquals("market://details?id=com.jalnotor.acr.android", store.getDataString());
    }

    @Test
    public void fifthStartAsksForAReview() {
        // The review counter and first-launch flag are kept in the appPrefs file, with the flag
        // stored as a string. With four launches already counted, this start shows the question.
        RuntimeEnvironment.getApplication().getSharedPreferences("appPrefs", Context.MODE_PRIVATE).edit()
                .putInt("PREFS_REVIEW_LAUNCHES", 4).putString("PREFS_FIRST_LAUNCH", "true").commit();
        MainActivity_ activity = App.startMain();

        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate the app", shadowOf(question).getTitle());
        assertEquals("Remind me later", question.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // Rating opens the store page and records the answer in PREFS_REVIEW_ANSWERED.
        Ui.press(question, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.jalnotor.acr.android", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(PrefsManager.getBoolean("PREFS_REVIEW_ANSWERED"));
    }
}
