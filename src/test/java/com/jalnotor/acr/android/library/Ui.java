package com.jalnotor.acr.android.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.testing.App;

import org.androidannotations.api.BackgroundExecutor;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the library screens show, read and clicked as a user does (the e-book program's tests use it too). */
public class Ui {

    /** The main screen, its lifecycle in the test's hands (paused while another screen is on top). */
    static ActivityController<MainActivity_> main() {
        BackgroundExecutor.setExecutor(Runnable::run);
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class).setup();
        App.idle();
        return controller;
    }

    public static GridView grid(Activity activity) {
        return activity.findViewById(R.id.comicsGridview);
    }

    /** A comic's or a collection's title, null for the header of a collection's screen. */
    private static String title(View cell) {
        TextView title = cell.findViewById(cell.findViewById(R.id.collectionOverflowMenu) != null ? R.id.collectionName : R.id.comicTitle);
        return title == null ? null : title.getText().toString();
    }

    /** The titles of the grid's cells, as its adapter draws them. */
    public static List<String> titles(AdapterView<?> grid) {
        App.idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            String title = title(grid.getAdapter().getView(i, null, grid));
            if (title != null) {
                titles.add(title);
            }
        }
        return titles;
    }

    static View cell(AdapterView<?> grid, String title) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (title.equals(title(cell))) {
                return cell;
            }
        }
        throw new AssertionError(title + " is not shown: " + titles(grid));
    }

    static void openMenu(AdapterView<?> grid, String title) {
        cell(grid, title).findViewById(R.id.comicOverflowMenu).performClick();
    }

    /** The class of the activity started last, or null. */
    static String started(Activity activity) {
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Presses a dialog's button (the dialog answers through a message on the main thread). */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        App.idle();
    }

    /** The open popup menu's list: the support library's PopupMenu shows it in a window of its own. */
    private static AbsListView popup(Activity activity) {
        App.idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
        View view = windows.get(windows.size() - 1);
        assertTrue("no popup menu is open", view.getClass().getName().startsWith("android.widget.PopupWindow"));
        while (!(view instanceof AbsListView)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return (AbsListView) view;
    }

    static List<String> popupItems(Activity activity) {
        AbsListView list = popup(activity);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i).toString());
        }
        return items;
    }

    static void clickPopupItem(Activity activity, int title) {
        int position = popupItems(activity).indexOf(activity.getString(title));
        assertTrue(activity.getString(title) + " is in the popup menu", position >= 0);
        popup(activity).performItemClick(null, position, position);
        App.idle();
    }
}
