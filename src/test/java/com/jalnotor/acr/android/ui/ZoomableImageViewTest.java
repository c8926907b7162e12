/*
 * Drives reader pages with synthetic touch events and checks what reaches the reader. buildPage()
 * gives each page a fixed 300x600 size and a tag, and wires the inner Reader as both its
 * fling/zoom listener and its middle-tap listener. Reader appends one string per callback to
 * calls, so each test compares the whole sequence at once. tap() lets the main looper clock run a
 * second so a single tap gets confirmed, while the double-tap test sends its second tap within 100
 * ms. The pager and bus tests check a page's effect on the pager and on other pages rather than on
 * calls.
 */
package com.jalnotor.acr.android.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalnotor.acr.android.events.OttoBus_;
import com.jalnotor.acr.android.events.ZoomChangedEvent;
import com.jalnotor.acr.android.interfaces.IFlingListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A reader page (as ComicPagerAdapter builds it) reports taps, flings and zoom changes to the
 * reader, and follows the zoom of the other pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoomableImageViewTest {

    private Activity activity;
    /**
     * JUnit makes a new instance for each test method, so calls starts empty in every test.
     */
    private final List<String> calls = new ArrayList<>();

    private final Reader reader = new Reader();

    /**
     * onFling keeps only the sign of velocityX, so its string gives the direction, not the speed.
     */
    private class Reader implements IFlingListener, PhotoViewAttacher.OnMiddleViewTapListener {
        @Override
        public void onFling(float startX, float startY, float velocityX, float velocityY) {
            calls.add("fling " + (velocityX > 0));
        }

        @Override
        public void onZoomLevelChanged(ImageView view, float zoomLevel, float top) {
            calls.add("zoom " + view.getTag() + " " + zoomLevel + " " + top);
        }

        @Override
        public void onTopAndBottomEdgeTapped() {
            calls.add("edge");
        }

        @Override
        public void onMiddleViewTap(View view) {
            calls.add("middle " + view.getTag());
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * A 300x600 page showing a 300x600 image, wired as the pager adapter wires it.
     */
    private ZoomableImageView buildPage(String tag) {
        ZoomableImageView page = ZoomableImageView_.build(activity);
        page.getAttacher().setMaximumScale(5.0f);
        page.getAttacher().setListener(reader);
        page.getAttacher().setMiddleViewTapListener(reader);
        // The image and the view are both 300x600, so at scale 1 the image fills the view exactly;
        // the double-tap numbers below depend on that.
        page.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888)));
        page.setTag(tag);
        page.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        // Laying the page out by hand gives it its 600 px height without a parent, which the edge
        // taps at y=20 and y=590 rely on.
        page.layout(0, 0, 300, 600);
        return page;
    }

    private void touch(View view, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        touch(view, now, now, MotionEvent.ACTION_DOWN, x, y);
        // Down and up come 50 ms apart at one point, with no move, so the gesture counts as a tap.
        touch(view, now, now + 50, MotionEvent.ACTION_UP, x, y);
        // A single tap is confirmed once no second tap can follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void tapsAndFlingsReachTheReader() {
        ZoomableImageView page = buildPage("Page0");

        tap(page, 150, 300);
        tap(page, 150, 20);
        tap(page, 150, 590);
        long now = SystemClock.uptimeMillis();
        // Moves of 100, 100 and then 60 px to the right within 30 ms give a positive X velocity,
        // recorded as fling true.
        touch(page, now, now, MotionEvent.ACTION_DOWN, 20, 300);
        touch(page, now, now + 10, MotionEvent.ACTION_MOVE, 120, 300);
        touch(page, now, now + 20, MotionEvent.ACTION_MOVE, 220, 300);
        touch(page, now, now + 30, MotionEvent.ACTION_UP, 280, 300);

        assertEquals("[middle Page0, edge, edge, fling true]", calls.toString());
    }

    @Test
    public void doubleTapZoomsAndReportsZoomLevelThenTop() {
        ZoomableImageView page = buildPage("Page0");

        long now = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at the same spot make a double tap; x=0, y=300 is the middle of
        // the left edge and becomes the zoom's focus.
        touch(page, now, now, MotionEvent.ACTION_DOWN, 0, 300);
        touch(page, now, now + 30, MotionEvent.ACTION_UP, 0, 300);
        touch(page, now + 100, now + 100, MotionEvent.ACTION_DOWN, 0, 300);
        touch(page, now + 100, now + 130, MotionEvent.ACTION_UP, 0, 300);

        // Zoomed 2x around the left middle: the 1200 px tall image starts 300 px above the view.
        assertEquals(2f, page.getScale(), 0.001f);
        // The focus at y=300 stays fixed while the image scales 2x, so top = 300 − 2 × 300 = −300;
        // the string reports it after the level.
        assertEquals("[zoom Page0 2.0 -300.0]", calls.toString());
    }

    @Test
    public void dragOnUnzoomedPageTurnsThePage() {
        HackyViewPager pager = new HackyViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ZoomableImageView page = buildPage("Page" + position);
                container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return page;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        activity.setContentView(pager);
        // idle runs the queued main-thread work so the pager can lay out and create its pages
        // before the drag.
        shadowOf(Looper.getMainLooper()).idle();

        // A quick drag from right to left over most of the page.
        float width = pager.getWidth();
        long now = SystemClock.uptimeMillis();
        // The finger moves to 0.7, 0.5, 0.3 and 0.1 of the width, 10 ms apart, and lifts at 0.05,
        // a fast leftward drag on an unzoomed page.
        touch(pager, now, now, MotionEvent.ACTION_DOWN, width * 0.9f, 300);
        for (int step = 1; step <= 4; step++) {
            touch(pager, now, now + step * 10, MotionEvent.ACTION_MOVE, width * (0.9f - step * 0.2f), 300);
        }
        touch(pager, now, now + 50, MotionEvent.ACTION_UP, width * 0.05f, 300);

        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void zoomOfAnotherPageRescalesThisOne() {
        ZoomableImageView zoomedPage = buildPage("Page0");
        ZoomableImageView otherPage = buildPage("Page1");
        OttoBus_.getInstance_(activity).registerToBus(zoomedPage);
        OttoBus_.getInstance_(activity).registerToBus(otherPage);

        OttoBus_.getInstance_(activity).postToBus(new ZoomChangedEvent("Page0", 2.5f));
        // idle runs any main-thread work the post queued before the scales are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The page whose tag matches the event keeps scale 1; only the other page takes 2.5.
        assertEquals(1f, zoomedPage.getScale(), 0.001f);
        assertEquals(2.5f, otherPage.getScale(), 0.001f);
        // Unregistering stops these pages from receiving events posted to the bus later.
        OttoBus_.getInstance_(activity).unregisterFromBus(zoomedPage);
        OttoBus_.getInstance_(activity).unregisterFromBus(otherPage);
    }
}
