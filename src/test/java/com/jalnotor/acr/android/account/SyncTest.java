/*
 * Robolectric tests of syncing the local library with the ParseUserExtension stored on the server.
 * The first test seeds the server with an hour-old snapshot and the device with fresh reads. It
 * checks the refusal without a network, then the merge in both directions and the JSON saved back.
 * The second test makes a collection while logged in, wipes the app data, and checks that a sync
 * brings the collection back. comic() adds to the shared DataContainer user, find() looks up saved
 * entries by name, and sync() waits for a new "synced" toast.
 */
package com.jalnotor.acr.android.account;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.comics.ComicsManager;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.models.ComicsCollection;
import com.jalnotor.acr.android.models.User;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.tools.DataContainer;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Adds a named Comic with a file path to the user's list and returns it, so the test can check
     * its fields after the merge.
     */
    private static Comic comic(User user, String name) {
        Comic comic = new Comic();
        comic.name = name;
        comic.filePath = "/sdcard/" + name + ".cbz";
        user.listComics.add(comic);
        return comic;
    }

    /**
     * Linear search by name. A missing entry fails with the whole array in the message.
     */
    private static JSONObject find(JSONArray list, String name) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("name").equals(name)) return list.getJSONObject(i);
        }
        throw new AssertionError(name + " not in " + list);
    }

    @Test
    public void syncMergesComicsAndCollectionsBothWaysThenSaves() throws Exception {
        // The other device saved an hour ago: Alpha on page 4 as a favourite, Beta on page 1, Heroes and Villains with Alpha
        long hourAgo = System.currentTimeMillis() - 3600000;
        String name = Server.unique("sync");
        String session = Server.signUp(name, "secret1", new JSONObject().put("ParseUserExtension", new JSONObject()
                .put("listParseComics", new JSONArray()
                        .put(new JSONObject().put("name", "Alpha").put("currentPageIndex", 4).put("readTimesCount", 1).put("isFavoriteOne", true).put("lastUpdate", hourAgo))
                        .put(new JSONObject().put("name", "Beta").put("currentPageIndex", 1).put("readTimesCount", 1).put("isFavoriteOne", false).put("lastUpdate", hourAgo)))
                .put("listParseCollections", new JSONArray()
                        .put(new JSONObject().put("name", "Heroes").put("tags", "capes").put("lastUpdate", hourAgo).put("listComicsName", new JSONArray().put("Alpha")))
                        .put(new JSONObject().put("name", "Villains").put("tags", "").put("lastUpdate", hourAgo).put("listComicsName", new JSONArray().put("Alpha"))))
                .toString()));
        // This device: Alpha never read, Beta read 3 times up to page 5 just now, Villains holds Beta
        User user = DataContainer.getInstance().user;
        Comic alpha = comic(user, "Alpha"), beta = comic(user, "Beta");
        // Locally, Beta has 3 reads, is on page 5 and has two page names. Villains holds only
        // Beta, while the server's Villains holds Alpha.
        beta.readCount = 3;
        beta.currentPageIndex = 5;
        beta.listPages.addAll(Arrays.asList("page01.png", "page02.png"));
        ComicsCollection villains = new ComicsCollection("Villains", "");
        villains.addComicToCollection(beta, false);
        user.listCollections.add(villains);
        MainActivity_ main = App.startMain();
        ParseUser.logIn(name, "secret1");
        main.selectDrawerItem(4);
        App.idle();

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the sync button refuses with a toast. The saved NetworkInfo is
        // put back afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.findViewById(R.id.fragment_logged_account_sync_button).performClick();
        App.idle();
        assertEquals("Sync failed. Check your connection.", ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        main.findViewById(R.id.fragment_logged_account_sync_button).performClick();
        App.waitFor("the sync", () -> "Your account is synced.".equals(ShadowToast.getTextOfLatestToast()));

        // Alpha was never read here, so it takes the server's page 4 and favourite flag. Beta
        // keeps its local page 5. Heroes is created from the server with Alpha, while Villains
        // keeps its local content, Beta.
        assertEquals(4, alpha.currentPageIndex);
        assertTrue(alpha.isAFavoriteOne);
        assertEquals(5, beta.currentPageIndex);
        ComicsCollection heroes = ComicsManager.getCollectionFromName("Heroes");
        assertEquals(Arrays.asList("Alpha"), heroes.getListComicsName());
        assertEquals(Arrays.asList("Beta"), villains.getListComicsName());
        // The extension saved after the sync holds Beta's local values: page 5 and 3 reads.
        JSONObject saved = new JSONObject(Server.me(session).getString("ParseUserExtension"));
        JSONObject savedBeta = find(saved.getJSONArray("listParseComics"), "Beta");
        assertEquals(5, savedBeta.getInt("currentPageIndex"));
        assertEquals(3, savedBeta.getInt("readTimesCount"));
        assertEquals("[\"Beta\"]", find(saved.getJSONArray("listParseCollections"), "Villains").getJSONArray("listComicsName").toString());
        assertEquals("[\"Alpha\"]", find(saved.getJSONArray("listParseCollections"), "Heroes").getJSONArray("listComicsName").toString());
    }

    /**
     * Takes the toast count before clicking, so a "synced" toast left from an earlier sync cannot
     * end the wait; only a new toast with that text does.
     */
    private static void sync(MainActivity_ main) throws Exception {
        main.selectDrawerItem(4);
        App.idle();
        int toasts = ShadowToast.shownToastCount();
        main.findViewById(R.id.fragment_logged_account_sync_button).performClick();
        App.waitFor("the sync", () -> ShadowToast.shownToastCount() > toasts && "Your account is synced.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aCollectionMadeWhileLoggedInComesBackOnFreshAppData() throws Exception {
        String name = Server.unique("space");
        Server.signUp(name, "secret1", new JSONObject().put("ParseUserExtension", "{}"));
        Comic saga = comic(DataContainer.getInstance().user, "Saga");
        MainActivity_ main = App.startMain();
        ParseUser.logIn(name, "secret1");
        // Item 0 of the chooser opens the form for a new collection, which creates Space once a
        // name is entered and it is validated.
        main.addToCollection(saga);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) form.findViewById(R.id.addCollectionName)).setText("Space");
        form.findViewById(R.id.validateCollectionButton).performClick();
        sync(main);

        // Logging out, clearing appPrefs and rerunning the application's onCreate leaves the
        // device without Space. Logging in again and syncing must restore it from the server.
        ParseUser.logOut();
        main.getSharedPreferences("appPrefs", 0).edit().clear().commit();
        RuntimeEnvironment.getApplication().onCreate();
        main = App.startMain();
        assertNull(ComicsManager.getCollectionFromName("Space"));
        ParseUser.logIn(name, "secret1");
        sync(main);
        assertNotNull(ComicsManager.getCollectionFromName("Space"));
    }
}
