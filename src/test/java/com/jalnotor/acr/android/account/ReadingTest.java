/*
 * One Robolectric test that reads a three-page comic to its end and checks that both the read and
 * the pages turned reach the server. The comic file comes from Fixtures and background jobs run
 * inline. Once the activities are closed, the test polls Server.me until the saved counters
 * change.
 */
package com.jalnotor.acr.android.account;

import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.activities.ComicActivity_;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.testing.Fixtures;
import com.jalnotor.acr.android.tools.DataContainer;
import com.parse.ParseUser;

import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    @Test
    public void readingAComicToItsEndCountsItsPagesAndTheReadOnTheAccount() throws Exception {
        String name = Server.unique("read");
        // The server starts at 10 pages and 2 comics read, so the expected values below are these
        // plus this read.
        String session = Server.signUp(name, "secret1", new JSONObject().put("ParseUserExtension", "{}")
                .put("totalPagesRead", 10).put("totalComicsRead", 2));
        // A 3-page Alpha.cbz in Comics, which the library holds by startup and which is then
        // fetched by name.
        Fixtures.cbz("Comics", "Alpha.cbz", 3);
        BackgroundExecutor.setExecutor(Runnable::run);
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class).setup();
        MainActivity_ main = controller.get();
        App.idle();
        ParseUser.logIn(name, "secret1");
        Comic alpha = DataContainer.getInstance().getComicByName("Alpha");

        main.selectComic(alpha, null);
        ComicActivity_ reader = App.startNext(main, ComicActivity_.class);
        App.waitFor("the pages", () -> alpha.listPages.size() == 3);
        // Three next-page clicks from the first page turn to pages 2 and 3 and then past the end,
        // which counts one read.
        for (int i = 0; i < 3; i++) {
            reader.nextPageClick(null);
            App.idle();
        }
        assertEquals(1, alpha.readCount);
        reader.finish();
        // Only after both activities are closed does the test wait for the server to show
        // totalComicsRead 3 (2 + 1).
        controller.pause().stop().destroy();

        App.waitFor("the saved counters", () -> Server.me(session).optInt("totalComicsRead") == 3);
        JSONObject saved = Server.me(session);
        // The 10 pages already on the server plus 2 turned gives 12.
        assertEquals("pages 2 and 3 turned to", 12, saved.getInt("totalPagesRead"));
        JSONObject extension = new JSONObject(saved.getString("ParseUserExtension"));
        assertEquals(1, extension.getJSONArray("listParseComics").getJSONObject(0).getInt("readTimesCount"));
        assertEquals("Alpha", extension.getJSONArray("listParseComics").getJSONObject(0).getString("name"));
    }
}
