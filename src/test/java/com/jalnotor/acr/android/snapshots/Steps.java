package com.jalnotor.acr.android.snapshots;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.fragments.MainFragment;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.tools.DataContainer;

import org.androidannotations.api.BackgroundExecutor;

import java.util.concurrent.atomic.AtomicInteger;

/** What the snapshot tests do as the user would, in both programs. */
public class Steps {

    /** Taps the library's first comic or book and starts the reader it opens. */
    public static <T extends Activity> T openFromLibrary(MainActivity_ main, Class<T> reader) {
        ((MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.contentFrame))
                .onComicClick(null, DataContainer.getInstance().user.listComics.get(0));
        return App.startNext(main, reader);
    }

    private static final AtomicInteger running = new AtomicInteger();

    /** From now on @Background work runs on threads of its own (Picasso's get() refuses the main thread); settle() waits for it. */
    public static void backgroundOffMainThread() {
        BackgroundExecutor.setExecutor(task -> {
            running.incrementAndGet();
            new Thread(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            }).start();
        });
    }

    /** Waits until the background work has ended and the main thread has run what it was handed. */
    public static void settle() throws InterruptedException {
        do {
            App.waitFor("the background work", () -> running.get() == 0);
            App.idle();
        } while (running.get() != 0);
    }

    /** Types in the action bar's search field. */
    public static void search(Activity main, String term) {
        find(main.getWindow().getDecorView(), SearchView.class).setQuery(term, false);
        App.idle();
    }

    /** The texts of the Snapshots screen's cards, in their order. */
    public static String cards(Activity main, int textId) {
        RecyclerView grid = main.findViewById(R.id.snapshotGridview);
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 4000);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            texts.append(i == 0 ? "" : " | ").append(((TextView) card(grid, i).findViewById(textId)).getText());
        }
        return texts.toString();
    }

    public static View card(Activity main, int position) {
        return card((RecyclerView) main.findViewById(R.id.snapshotGridview), position);
    }

    private static View card(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
