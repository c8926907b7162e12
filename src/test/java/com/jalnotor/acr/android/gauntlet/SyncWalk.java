package com.jalnotor.acr.android.gauntlet;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.vending.billing.BillingStandIn;
import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.SyncActivity_;
import com.jalnotor.acr.android.adapters.GauntletFileAdapter;
import com.jalnotor.acr.android.api.gauntlet.GauntletHelper_;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.testing.Billing;
import com.jalnotor.acr.android.testing.Fixtures;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The walk every cloud provider of the sync screen shares, with the Gauntlet purchase made. The
 * provider serves `cloud`: Series/ holds Issue 1.cbz, Issue 2.cbr, Issue 3.cbz, notes.txt and Extras/Extra.cbz.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SyncWalk {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File cloud;
    protected MainActivity_ main;

    /** The provider's card on the sync screen. */
    abstract int card();

    /** Makes the provider serve `cloud` and points the app at it. */
    abstract void serve() throws Exception;

    /** Does the sign-in or configuration the sync screen just opened. */
    abstract void signIn(SyncActivity_ sync) throws Exception;

    /** Opens the folder holding Series (the root, but for OneDrive). */
    void toTop(SyncActivity_ sync) {
    }

    /** How the provider names a comic file. */
    String shown(String file) {
        return file;
    }

    @Before
    public void startApp() throws Exception {
        cloud = tmp.newFolder("cloud");
        Fixtures.cbz(cloud + "/Series", "Issue 1.cbz", 2);
        Fixtures.cbr(cloud + "/Series", "Issue 2.cbr", 2);
        Fixtures.cbz(cloud + "/Series", "Issue 3.cbz", 2);
        Fixtures.cbz(cloud + "/Series/Extras", "Extra.cbz", 1);
        new File(cloud, "Series/notes.txt").createNewFile();
        serve();
        Billing.install(RuntimeEnvironment.getApplication(), new Paid());
        main = App.startMain();
    }

    /** Billing that answers the Gauntlet purchase made. */
    static class Paid extends BillingStandIn {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
            owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("acr_gauntlet");
            return owned;
        }
    }

    /** Taps a card of the sync screen (drawer item 6). */
    void tapCard(int position) {
        while (shadowOf(main).getNextStartedActivityForResult() != null || shadowOf(main).getNextStartedActivity() != null) {
            // Starts seen before are dropped (Robolectric keeps all, plain ones with request code -1).
        }
        main.selectDrawerItem(6);
        App.idle();
        GridView cards = main.findViewById(R.id.syncListview);
        cards.performItemClick(cards.getAdapter().getView(position, null, cards), position, position);
        App.idle();
    }

    /** Taps the provider's card, signs in when asked, and returns the screen at the top folder. */
    SyncActivity_ open() throws Exception {
        tapCard(card());
        SyncActivity_ sync = App.startNext(main, SyncActivity_.class);
        ShadowActivity.IntentForResult last = shadowOf(sync).peekNextStartedActivityForResult();
        if (!last.intent.getComponent().getClassName().equals(SyncActivity_.class.getName())) {
            signIn(sync);
        }
        toTop(sync);
        return sync;
    }

    /** Runs the screen `from` started for a result, as the user would with `use`, and hands its result back. */
    static <T extends Activity> void runForResult(Activity from, Class<T> type, Consumer<T> use) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, next.intent).setup().get();
        App.idle();
        use.accept(screen);
        App.idle();
        shadowOf(from).receiveResult(next.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        App.idle();
    }

    /**
     * Signs in on the provider's login page as its user would: the page (its address moved to the
     * local server) answers with the redirect, which the WebView hands to its client.
     */
    static void signInOnPage(Activity screen, String providerHost, String localHost) {
        WebView page = screen.findViewById(R.id.boxWebview);
        try {
            String address = shadowOf(page).getLastLoadedUrl().replace(providerHost, localHost).replace(" ", "%20");
            HttpURLConnection login = (HttpURLConnection) new URL(address).openConnection();
            login.setInstanceFollowRedirects(false);
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, login.getHeaderField("Location"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    static List<String> names(SyncActivity_ sync) {
        GauntletFileAdapter adapter = (GauntletFileAdapter) ((RecyclerView) sync.findViewById(R.id.recyclerView)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i).getName());
        }
        return names;
    }

    /** The row of a file or folder shown, laid out as on the screen. */
    static View row(SyncActivity_ sync, String name) {
        RecyclerView list = sync.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        int position = names(sync).indexOf(name);
        assertTrue(name + " shown in " + names(sync), position >= 0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tap(SyncActivity_ sync, String name) {
        row(sync, name).performClick();
        App.idle();
    }

    static void press(SyncActivity_ sync, String name) {
        row(sync, name).performLongClick();
        App.idle();
    }

    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        App.idle();
    }

    static void back(Activity activity) {
        activity.onBackPressed();
        App.idle();
    }

    static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.syncValidate).performClick();
        App.idle();
    }

    static int icon(SyncActivity_ sync, String name) {
        return shadowOf(((ImageView) row(sync, name).findViewById(R.id.fileImage)).getDrawable()).getCreatedFromResId();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    File gauntlet(String name) {
        return new File(GauntletHelper_.getInstance_(main).getGauntletFolder(), name);
    }

    List<String> library() {
        main.selectDrawerItem(1);
        App.idle();
        GridView grid = main.findViewById(R.id.comicsGridview);
        List<String> names = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            names.add(((Comic) grid.getAdapter().getItem(i)).name);
        }
        return names;
    }

    // The walks, each the same for every provider.

    /** Sign-in, the top folder, a folder and back, and a refresh that shows a new comic. */
    void walkSignInBrowseAndRefresh() throws Exception {
        SyncActivity_ sync = open();
        assertEquals(List.of("Series"), names(sync));
        tap(sync, "Series");
        assertEquals("Series", sync.getSupportActionBar().getTitle());
        assertEquals(List.of("Extras", shown("Issue 1.cbz"), shown("Issue 2.cbr"), shown("Issue 3.cbz")), names(sync));
        tap(sync, "Extras");
        assertEquals(List.of(shown("Extra.cbz")), names(sync));
        back(sync);
        back(sync);
        assertEquals(List.of("Series"), names(sync));

        Fixtures.cbz(cloud + "/Series", "Issue 4.cbz", 1);
        tap(sync, "Series");
        assertFalse("a folder seen once is kept", names(sync).contains(shown("Issue 4.cbz")));
        menu(sync, R.id.action_refresh);
        assertTrue(names(sync).contains(shown("Issue 4.cbz")));
    }

    /** A comic downloads into the Gauntlet folder once, shows in the library, and is deleted from the list. */
    void walkDownloadAndDelete() throws Exception {
        SyncActivity_ sync = open();
        tap(sync, "Series");
        tap(sync, shown("Issue 1.cbz"));
        assertEquals(shown("Issue 1.cbz") + " has been downloaded.", toast());
        assertTrue(gauntlet("Issue 1.cbz").isFile());
        tap(sync, shown("Issue 1.cbz"));
        assertEquals(shown("Issue 1.cbz") + " is already downloaded.", toast());

        press(sync, shown("Issue 1.cbz"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        App.idle();
        assertFalse(gauntlet("Issue 1.cbz").exists());
        assertEquals("Issue 1 has been deleted", toast());

        tap(sync, shown("Issue 2.cbr"));
        assertTrue(library().contains("Issue 2"));
    }

    /** Marking a folder for sync, "Sync all folders" then downloads its comics, and unmarking it. */
    void walkFolderSync() throws Exception {
        SyncActivity_ sync = open();
        press(sync, "Series");
        confirm();
        assertEquals("Series will now be kept in sync.", toast());
        assertEquals(R.drawable.ic_folder_sync, icon(sync, "Series"));
        back(sync);

        tapCard(5);
        SyncActivity_ syncing = App.startNext(main, SyncActivity_.class);
        assertTrue(syncing.isFinishing());
        assertEquals("3 comics have been successfully downloaded", toast());
        for (String name : new String[]{"Issue 1.cbz", "Issue 2.cbr", "Issue 3.cbz"}) {
            assertTrue(name, gauntlet(name).isFile());
        }

        sync = open();
        press(sync, "Series");
        confirm();
        assertEquals(R.drawable.ic_file_folder, icon(sync, "Series"));
        tapCard(5);
        assertNull("nothing left to sync", shadowOf(main).getNextStartedActivity());
    }

    /** Signing out closes the screen; the next visit asks to sign in again. */
    void walkSignOut(Class<? extends Activity> signInScreen) throws Exception {
        SyncActivity_ sync = open();
        menu(sync, R.id.action_logout);
        assertTrue(sync.isFinishing());
        tapCard(card());
        SyncActivity_ again = App.startNext(main, SyncActivity_.class);
        ShadowActivity.IntentForResult next = shadowOf(again).getNextStartedActivityForResult();
        assertNotNull(next);
        assertEquals(signInScreen.getName(), next.intent.getComponent().getClassName());
    }
}
