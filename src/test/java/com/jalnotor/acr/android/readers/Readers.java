package com.jalnotor.acr.android.readers;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.tools.DataContainer;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the reader tests share: opening a library comic as the library does, waiting for work
 * done on other threads (Picasso, page loaders), finding a page and swiping as a finger does.
 */
public class Readers {

    public static Comic comic(String name) {
        for (Comic comic : DataContainer.getInstance().user.listComics) {
            if (name.equals(comic.name)) {
                return comic;
            }
        }
        throw new AssertionError("no " + name + " in the library");
    }

    /** Picks the comic in the library and starts the reader the library asks for. */
    public static <T extends Activity> T open(MainActivity_ main, String name, Class<T> reader) {
        main.selectComic(comic(name), null);
        return App.startNext(main, reader);
    }

    /**
     * Lets the pager's page turn end (at most 600 ms) without reaching the page number's fade-out,
     * 3 s after a turn. Robolectric draws no frame, so the pager is asked to scroll as a frame does.
     */
    public static void settle(ViewPager pager) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pager's page at a position, as the pager records it in the page's layout parameters. */
    public static View pageAt(ViewPager pager, int position) throws ReflectiveOperationException {
        Field pagePosition = ViewPager.LayoutParams.class.getDeclaredField("position");
        pagePosition.setAccessible(true);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (pagePosition.getInt(page.getLayoutParams()) == position) {
                return page;
            }
        }
        return null;
    }

    /** A quick drag over most of the view's width: right to left turns to the next page. */
    public static void swipe(ViewPager view, boolean toNext) {
        float width = view.getWidth(), y = view.getHeight() / 2f;
        float from = toNext ? 0.9f : 0.1f, step = toNext ? -0.2f : 0.2f;
        long now = SystemClock.uptimeMillis();
        touch(view, now, now, MotionEvent.ACTION_DOWN, width * from, y);
        for (int i = 1; i <= 4; i++) {
            touch(view, now, now + i * 10, MotionEvent.ACTION_MOVE, width * (from + i * step), y);
        }
        touch(view, now, now + 50, MotionEvent.ACTION_UP, width * (toNext ? 0.05f : 0.95f), y);
        settle(view);
    }

    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
