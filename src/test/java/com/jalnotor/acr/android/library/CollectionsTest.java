/*
 * Robolectric tests that drive the collections screen of MainActivity_ and the
 * CollectionDetailsActivity_ screen through clicks, dialogs and menu items, then check toasts,
 * on-screen text and the collections list kept on the DataContainer singleton's user. Because
 * collections() reads that shared list directly, the tests can both seed it (openSagaCollection
 * adds a collection before the screen is built) and check what each UI action did to it. form()
 * fills whichever add or edit dialog was shown last, so it must only be called after the action
 * that opens that dialog. Two tests start from openSagaCollection's fixed library of four comics,
 * in which a Saga collection holds two of them.
 */
package com.jalnotor.acr.android.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.CollectionDetailsActivity_;
import com.jalnotor.acr.android.models.ComicsCollection;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.testing.Fixtures;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Collections screen and a collection's own screen. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

    /**
     * Reads the collections of the DataContainer user at each call, so an assertion made after an
     * action sees the list as that action left it.
     */
    private static List<ComicsCollection> collections() {
        return DataContainer.getInstance().user.listCollections;
    }

    /**
     * Fills the name and tags of the most recent AlertDialog and presses its validate button. The
     * dialog is returned so that callers can check isShowing: if it is still showing, the form
     * refused the input. If no form was opened just before, getLatestAlertDialog returns some
     * older dialog and the lookups fail.
     */
    private static AlertDialog form(String name, String tags) {
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) form.findViewById(R.id.addCollectionName)).setText(name);
        ((TextView) form.findViewById(R.id.addCollectionTags)).setText(tags);
        // The click comes after both fields are set, so validation sees the name and the tags
        // together.
        form.findViewById(R.id.validateCollectionButton).performClick();
        return form;
    }

    /**
     * Covers the whole life of one collection, from an empty screen through creation, renaming and
     * deletion.
     */
    @Test
    public void collectionsAreCreatedEditedDeleted() {
        MainActivity_ activity = App.startMain();
        // Drawer item 2 shows the collections grid. The idle call lets pending work finish before
        // any view is read.
        activity.selectDrawerItem(2);
        App.idle();
        GridView grid = activity.findViewById(R.id.collectionsGridview);
        // With no collections, the empty label shows and the suggest action has nothing to offer,
        // so it answers with a toast.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.collectionsEmptyLabel).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_suggest_collections);
        App.idle();
        assertEquals("No collection to suggest", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.addCollectionButton).performClick();
        // An empty name with a tag must leave the form open and add nothing; both conditions have
        // to hold for the assertion to pass.
        assertTrue("no name, no collection", form("", "x").isShowing() && collections().isEmpty());
        // The refused form is still the latest dialog, so this call fills that same form again,
        // this time with a valid name, and it closes.
        assertFalse(form("Space", "stars").isShowing());
        assertEquals("Collection Space created", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Space"), Ui.titles(grid));
        // The new cell's details text counts zero comics.
        assertEquals("0 comic in the collection", ((TextView) Ui.cell(grid, "Space").findViewById(R.id.collectionDetails)).getText());

        // Each cell has its own overflow button, and its popup lists exactly Edit then Delete.
        Ui.cell(grid, "Space").findViewById(R.id.collectionOverflowMenu).performClick();
        assertEquals(asList("Edit", "Delete"), Ui.popupItems(activity));
        Ui.clickPopupItem(activity, R.string.edit);
        // The edit dialog uses the same form as creation, but its title shows the current name and
        // its button reads Save the changes.
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Space", ((TextView) edit.findViewById(R.id.dialogTitle)).getText().toString());
        assertEquals("Save the changes", ((TextView) edit.findViewById(R.id.validateCollectionButton)).getText().toString());
        // form() picks up this edit dialog, since it is the latest. The rename updates the one
        // collection rather than adding another.
        form("Deep space", "stars");
        assertEquals("Collection Deep space updated", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Deep space"), Ui.titles(grid));

        Ui.cell(grid, "Deep space").findViewById(R.id.collectionOverflowMenu).performClick();
        Ui.clickPopupItem(activity, R.string.delete);
        // Delete asks for confirmation before anything is removed. The positive button then
        // empties both the data list and the grid.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this collection? Its comics stay in your library.", shadowOf(confirm).getMessage());
        Ui.press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Collection Deep space deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(collections().isEmpty() && Ui.titles(grid).isEmpty());
    }

    /**
     * Three like-named files sit in their own Comics/Saga folder and one unrelated file sits
     * beside them. The screen must show its suggestion banner and offer Saga as the only
     * suggestion.
     */
    @Test
    public void aFolderOfLikeNamesIsSuggested() throws Exception {
        for (int i = 1; i <= 3; i++) {
            Fixtures.cbz("Comics/Saga", "Saga_0" + i + ".cbz", 1);
        }
        Fixtures.cbz("Comics", "Other.cbz", 1);
        MainActivity_ activity = App.startMain();
        activity.selectDrawerItem(2);
        App.idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.collectionsSuggestionsLayout).getVisibility());
        activity.findViewById(R.id.viewSuggestionsButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only one suggestion is listed, so the lone Other file does not form a group of its own.
        assertEquals(1, dialog.getListView().getCount());
        assertEquals("Saga", dialog.getListView().getAdapter().getItem(0));
        // The item is ticked first, and the positive button then creates the checked suggestion.
        shadowOf(dialog).clickOnItem(0);
        Ui.press(dialog, DialogInterface.BUTTON_POSITIVE);

        // The expected results are a collection named Saga and, after accepting, a
        // canSuggestCollections flag that is off.
        assertEquals("Saga", collections().get(0).name);
        assertEquals(asList("Saga 03"), collections().get(0).getListComicsName());
        assertFalse(DataContainer.getInstance().user.canSuggestCollections);
    }

    /** Opens the Saga collection (Saga 01 and 02) of a library of Other and Saga 01 to 03. */
    private static CollectionDetailsActivity_ openSagaCollection() throws Exception {
        // All four files sit flat in Comics. They are written before the main screen starts,
        // because the name lookups below need the scanned comics.
        for (int i = 1; i <= 3; i++) {
            Fixtures.cbz("Comics", "Saga_0" + i + ".cbz", 1);
        }
        Fixtures.cbz("Comics", "Other.cbz", 1);
        MainActivity_ activity = App.startMain();
        // The collection is added to the data list before switching to drawer item 2, so the grid
        // built there already includes it. Saga 03 and Other stay outside it.
        ComicsCollection saga = new ComicsCollection("Saga", "space");
        saga.addComicToCollection(DataContainer.getInstance().getComicByName("Saga 01"));
        saga.addComicToCollection(DataContainer.getInstance().getComicByName("Saga 02"));
        collections().add(saga);
        activity.selectDrawerItem(2);
        App.idle();
        GridView grid = activity.findViewById(R.id.collectionsGridview);
        // A click on the Saga cell starts the details screen, and startNext returns that started
        // activity.
        grid.performItemClick(Ui.cell(grid, "Saga"), 0, 0);
        return App.startNext(activity, CollectionDetailsActivity_.class);
    }

    /**
     * Checks the header, a search limited to the collection, the banner that suggests missing
     * comics, and renaming from the details menu.
     */
    @Test
    public void aCollectionShowsSearchesAndSuggests() throws Exception {
        CollectionDetailsActivity_ details = openSagaCollection();
        GridView grid = Ui.grid(details);
        assertEquals("Saga", ((TextView) details.findViewById(R.id.collectionName)).getText().toString());
        // Neither comic has been read, so both count as unread.
        assertEquals("2 issues, 2 unread", ((TextView) details.findViewById(R.id.collectionIssues)).getText().toString());
        assertEquals(asList("Saga 01", "Saga 02"), Ui.titles(grid));

        SearchView search = details.findViewById(R.id.action_search);
        search.setIconified(false);
        search.setQuery("saga", false);
        // Saga 03 in the library also matches saga, yet only the collection's two comics are
        // listed.
        assertEquals("only the collection's comics", asList("Saga 01", "Saga 02"), Ui.titles(grid));
        search.setQuery("02", false);
        assertEquals(asList("Saga 02"), Ui.titles(grid));
        // Clearing the query brings back the full list before the banner is tested.
        search.setQuery("", false);

        ViewGroup banner = details.findViewById(R.id.collectionSuggestionsLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner's second child is pressed. Its dialog lists one comic, which turns out to be
        // Saga 03: after it is added the grid holds all three Saga issues and the banner is
        // hidden.
        banner.getChildAt(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(0);
        Ui.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("Saga 01", "Saga 02", "Saga 03"), Ui.titles(grid));
        assertEquals(View.GONE, banner.getVisibility());

        // The edit item opens the same form. An empty name keeps it open, and a new name updates
        // the header in place.
        shadowOf(details).clickMenuItem(R.id.action_edit);
        assertTrue("no name, no change", form("", "").isShowing());
        form("Saga deluxe", "space");
        assertEquals("Saga deluxe", ((TextView) details.findViewById(R.id.collectionName)).getText().toString());
    }

    /**
     * Covers the collection-wide read actions, each comic's menu inside a collection, and adding
     * several comics at once.
     */
    @Test
    public void aCollectionsMenus() throws Exception {
        CollectionDetailsActivity_ details = openSagaCollection();
        GridView grid = Ui.grid(details);
        // openSagaCollection added the only collection, so index 0 is Saga.
        ComicsCollection saga = collections().get(0);

        // Marking the whole collection read drops unread to zero. The stored library JSON must
        // also contain a readCount of 1, so the change is saved and not only shown.
        shadowOf(details).clickMenuItem(R.id.action_mark_as_read);
        App.idle();
        assertEquals("2 issues, 0 unread", ((TextView) details.findViewById(R.id.collectionIssues)).getText().toString());
        assertTrue("saved", PrefsManager.getString(DataContainer.COMICS_LIB_KEY).contains("\"readCount\":1"));
        shadowOf(details).clickMenuItem(R.id.action_mark_as_unread);
        App.idle();
        assertEquals("2 issues, 2 unread", ((TextView) details.findViewById(R.id.collectionIssues)).getText().toString());

        // Inside a collection, a comic's menu puts the cover and remove actions ahead of Mark as
        // read and Edit.
        Ui.openMenu(grid, "Saga 02");
        assertEquals(asList("Use as the collection cover", "Remove from the collection", "Mark as read", "Edit"), Ui.popupItems(details));
        Ui.clickPopupItem(details, R.string.user_cover_collection);
        assertEquals("Collection cover changed", ShadowToast.getTextOfLatestToast());
        // Using a comic as the cover copies that comic's cover path into the collection's cover
        // field.
        assertEquals(DataContainer.getInstance().getComicByName("Saga 02").getCoverPath(), saga.cover);

        Ui.openMenu(grid, "Saga 01");
        // Removing Saga 01 updates both the grid and the collection's own list.
        Ui.clickPopupItem(details, R.string.remove_from_collection);
        assertEquals(asList("Saga 02"), Ui.titles(grid));
        assertEquals(asList("Saga 02"), saga.getListComicsName());

        // After the removal, three library comics are outside the collection: Saga 01, Saga 03 and
        // Other. Ticking all three and confirming gives 1 + 3 = 4 titles.
        shadowOf(details).clickMenuItem(R.id.action_add_multiple);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(1);
        shadowOf(dialog).clickOnItem(2);
        Ui.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("3 comics added to the collection", ShadowToast.getTextOfLatestToast());
        assertEquals(4, Ui.titles(grid).size());
        // Once every comic is in the collection, the same menu item shows a toast instead of a
        // dialog.
        shadowOf(details).clickMenuItem(R.id.action_add_multiple);
        assertEquals("Every comic is already in this collection", ShadowToast.getTextOfLatestToast());
    }
}
