/*
 * Robolectric tests of the account screen: the counters on the logged-in account fragment, the two
 * pages of the statistics activity, logging out and then in as another user, and the account
 * screen reacting when the login state changed behind it. Each test signs a user up on the local
 * Parse server through Server and fills the shared DataContainer user with library(). It then
 * drives MainActivity_ through drawer item 4 and App.idle(), and reads TextViews by id. The
 * library is filled before the main activity starts, because the statistics and the fallback
 * most-read comic come from it.
 */
package com.jalnotor.acr.android.account;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.StatisticsActivity_;
import com.jalnotor.acr.android.fragments.AccountFragment_;
import com.jalnotor.acr.android.fragments.LoggedAccountFragment_;
import com.jalnotor.acr.android.fragments.MainFragment_;
import com.jalnotor.acr.android.fragments.StatsCollectionFragment_;
import com.jalnotor.acr.android.fragments.StatsComicFragment_;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.models.ComicsCollection;
import com.jalnotor.acr.android.models.User;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.tools.DataContainer;
import com.parse.ParseUser;

import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * ParseUserExtension value, stored as a JSON string: no collections and a single comic, Saga
     * 1, with readTimesCount 5, which the account screen reports as the most read comic.
     */
    private static final String SAGA_READ_5_TIMES = "{\"listParseCollections\":[],\"listParseComics\":[{\"name\":\"Saga 1\","
            + "\"currentPageIndex\":3,\"readTimesCount\":5,\"isFavoriteOne\":false,\"lastUpdate\":1}]}";

    /** The local library: Alpha read twice, Beta four times, both in the collection Heroes. */
    static User library() {
        // Fills the DataContainer singleton's user rather than a new one, so every screen that
        // reads DataContainer sees these comics; calling it twice in one test would add Alpha and
        // Beta a second time.
        User user = DataContainer.getInstance().user;
        ComicsCollection heroes = new ComicsCollection("Heroes", "");
        for (String name : new String[]{"Alpha", "Beta"}) {
            Comic comic = new Comic();
            comic.name = name;
            comic.filePath = "/sdcard/" + name + ".cbz";
            // Beta (4 reads) is the most read local comic, and Heroes totals 2 + 4 = 6, the values
            // the tests assert.
            comic.readCount = name.equals("Alpha") ? 2 : 4;
            user.listComics.add(comic);
            heroes.addComicToCollection(comic, false);
        }
        user.listCollections.add(heroes);
        return user;
    }

    /**
     * Casts whatever view has the id, so a non-TextView throws ClassCastException and a missing id
     * throws NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The fragment now placed in contentFrame, which each drawer selection replaces.
     */
    private static Fragment content(MainActivity_ main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
    }

    @Test
    public void theAccountScreenAndTheStatisticsShowTheUsersCounters() throws Exception {
        String name = Server.unique("stats");
        // The extra fields are stored on the server user and read back by the app after logIn: 7
        // comics, 42 pages, and the two elapsed times.
        Server.signUp(name, "secret1", new JSONObject().put("ParseUserExtension", SAGA_READ_5_TIMES)
                .put("totalComicsRead", 7).put("totalPagesRead", 42).put("ellapsedTime", 1500).put("ellapsedTimeAndroid", 61));
        library();
        // Logged in through the SDK before the activity starts, so the first Account selection
        // already shows the logged-in fragment.
        ParseUser.logIn(name, "secret1");
        MainActivity_ main = App.startMain();

        main.selectDrawerItem(4);
        App.idle();
        assertTrue(content(main) instanceof LoggedAccountFragment_);
        assertEquals(name, text(main.getWindow().getDecorView(), R.id.profileTitle));
        assertEquals("7", text(main.getWindow().getDecorView(), R.id.statsReadComicsLabel));
        assertEquals("42", text(main.getWindow().getDecorView(), R.id.statsReadPagesLabel));
        // The account's extension holds a comic, so its Saga 1 with 5 reads is shown rather than
        // the local Beta with 4.
        assertEquals("Saga 1", text(main.getWindow().getDecorView(), R.id.mostReadComicLabel));
        assertEquals("5", text(main.getWindow().getDecorView(), R.id.mostReadComicCountLabel));
        // 1500 is shown as 1d1h0m, which fits minutes: 1500 = 24 × 60 + 60. Likewise 61 is shown
        // as 1h1m.
        assertEquals("1d1h0m", text(main.getWindow().getDecorView(), R.id.ellapsedTimeLabel));
        assertEquals("1h1m", text(main.getWindow().getDecorView(), R.id.ellapsedTimeAndroidLabel));

        main.findViewById(R.id.fragment_logged_account_stats_button).performClick();
        // App.startNext takes the activity the button click started, typed as StatisticsActivity_.
        StatisticsActivity_ stats = App.startNext(main, StatisticsActivity_.class);
        assertEquals("a page for comics and one for collections", 2, ((ViewPager) stats.findViewById(R.id.pager)).getAdapter().getCount());
        View comics = null, collections = null;
        // The pager's fragments are found by type in the fragment manager, so the order they were
        // added in does not matter.
        for (Fragment page : stats.getSupportFragmentManager().getFragments()) {
            if (page instanceof StatsComicFragment_) comics = page.getView();
            if (page instanceof StatsCollectionFragment_) collections = page.getView();
        }
        // The comics page draws on the local library: Beta with 4 reads, 2 comics in it. The 7
        // comics and 42 pages come from the server counters.
        assertEquals("Beta", text(comics, R.id.featuredComicName));
        assertEquals("Read 4 times", text(comics, R.id.featuredComicReadCount));
        assertEquals("2", text(comics, R.id.librarySize));
        assertEquals("7", text(comics, R.id.readComicsCountLabel));
        assertEquals("42", text(comics, R.id.readpagesCount));
        // Heroes holds Alpha (2) and Beta (4), so its read count is 6.
        assertEquals("Heroes", text(collections, R.id.mostReadCollection));
        assertEquals("6", text(collections, R.id.mostReadCollectionCount));

        // Left before the collection page has counted: it draws nothing and nothing throws.
        List<Runnable> later = new ArrayList<>();
        // Background jobs are queued in later instead of run. The activity below therefore goes
        // through its whole lifecycle up to destroy first, and its jobs run only afterwards, with
        // App.idle() draining what they post to the main looper. The test fails only if something
        // throws.
        BackgroundExecutor.setExecutor(later::add);
        Robolectric.buildActivity(StatisticsActivity_.class).setup().pause().stop().destroy();
        later.forEach(Runnable::run);
        App.idle();
    }

    @Test
    public void loggingOutShowsTheLibraryAndTheNextUserSeesOnlyTheirOwnData() throws Exception {
        // Two unique users: the first has Saga 1 in its extension and 7 comics read, the second
        // has an empty extension.
        String first = Server.unique("first"), second = Server.unique("second");
        Server.signUp(first, "secret1", new JSONObject().put("ParseUserExtension", SAGA_READ_5_TIMES).put("totalComicsRead", 7));
        Server.signUp(second, "secret2", new JSONObject().put("ParseUserExtension", "{}"));
        library();
        // Here the activity starts logged out and the SDK login comes after; selecting Account
        // afterwards picks it up.
        MainActivity_ main = App.startMain();
        ParseUser.logIn(first, "secret1");
        main.selectDrawerItem(4);
        App.idle();
        assertEquals("Saga 1", text(main.getWindow().getDecorView(), R.id.mostReadComicLabel));

        // Logging out clears the Parse current user and sends the content frame back to
        // MainFragment_. Account then shows the logged-out AccountFragment_.
        main.findViewById(R.id.fragment_logged_account_logout_button).performClick();
        App.idle();
        assertNull(ParseUser.getCurrentUser());
        assertTrue(content(main) instanceof MainFragment_);
        main.selectDrawerItem(4);
        App.idle();
        assertTrue(content(main) instanceof AccountFragment_);

        // Logs the second user in through the real login screen. The answer arrives
        // asynchronously, hence the wait on the current user.
        LoginTest.logIn(LoginTest.openLogin(main), second, "secret2");
        App.waitFor("the login", () -> ParseUser.getCurrentUser() != null);
        main.selectDrawerItem(4);
        App.idle();
        assertEquals(second, text(main.getWindow().getDecorView(), R.id.profileTitle));
        // The second account's extension is empty, so the local Beta (4 reads) is shown. The read
        // count is 6 (2 + 4 local reads), not the first user's 7, so none of the first user's data
        // carries over.
        assertEquals("no comic read on this account: the local ones count", "Beta", text(main.getWindow().getDecorView(), R.id.mostReadComicLabel));
        assertEquals("4", text(main.getWindow().getDecorView(), R.id.mostReadComicCountLabel));
        assertEquals("6", text(main.getWindow().getDecorView(), R.id.statsReadComicsLabel));
    }

    @Test
    public void anAccountScreenThatFindsTheUserChangedGoesToTheLibrary() throws Exception {
        String name = Server.unique("w1");
        Server.signUp(name, "secret1", new JSONObject().put("ParseUserExtension", "{}"));
        // lastReadComic is set, so the assertions that no activity was started check that no path
        // opens this comic while the screen changes.
        User user = library();
        user.lastReadComic = user.listComics.get(0);
        // Background jobs run inline on the calling thread. The controller is kept so the activity
        // can be paused and resumed later.
        BackgroundExecutor.setExecutor(Runnable::run);
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class).setup();
        MainActivity_ main = controller.get();
        App.idle();

        // The logged-out screen, as the system restores it, finds a user logged in meanwhile
        ParseUser.logIn(name, "secret1");
        // commitNow puts the logged-out AccountFragment_ in place synchronously while a user is
        // logged in, as a restored screen would find it. It must leave for MainFragment_.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.contentFrame, new AccountFragment_()).commitNow();
        App.idle();
        assertNull("no comic opened", shadowOf(main).getNextStartedActivity());
        assertTrue(content(main) instanceof MainFragment_);

        main.selectDrawerItem(4);
        App.idle();
        assertTrue(content(main) instanceof LoggedAccountFragment_);
        // The reverse case: the logged-in fragment is shown, the user logs out, and the resume
        // after pause must move it to MainFragment_.
        ParseUser.logOut();
        controller.pause().resume();
        App.idle();
        assertNull("no comic opened", shadowOf(main).getNextStartedActivity());
        assertTrue(content(main) instanceof MainFragment_);
    }
}
