/*
 * Web view that passes every touch both to a gesture detector and to the normal WebView handling,
 * so the page still scrolls and zooms while flings are checked for a page-turning swipe. A fling
 * that qualifies calls the swipe listener's left-to-right or right-to-left method, and scroll
 * position changes go to a separate listener. Both listeners are optional and can be set or
 * replaced at any time.
 */
package com.jalnotor.acr.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.jalnotor.acr.android.interfaces.ISwipeListener;

/**
 * WebView that reports horizontal swipes and scroll changes.
 */
public class SwipingWebView extends WebView {

	// A swipe needs more than 150 px of horizontal travel, faster than 500 px/s, and more
	// sideways than vertical.
	private static final int SWIPE_MIN_DISTANCE = 150;
	private static final int SWIPE_MIN_VELOCITY = 500;

	private GestureDetector gestureDetector;
	private ISwipeListener swipeListener;
	private IScrollChangedListener scrollChangedListener;

	public SwipingWebView(Context context) {
		super(context);
		init();
	}

	public SwipingWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Without a listener there is nothing to report, and without the down event no
				// distance can be measured, so the fling is left unhandled.
				if (swipeListener == null || e1 == null) {
					return false;
				}
				// Positive diffX means the finger moved right. Example: down at x=100, up at
				// x=400, 800 px/s and 50 px of vertical travel gives diffX=300, so a left-to-right
				// swipe is reported if the page cannot scroll left.
				float diffX = e2.getX() - e1.getX();
				// A zoomed page that can still scroll that way is panned, not turned.
				if (Math.abs(diffX) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_MIN_VELOCITY
						&& Math.abs(diffX) > Math.abs(e2.getY() - e1.getY()) && !canScrollHorizontally(diffX > 0 ? -1 : 1)) {
					if (diffX > 0) {
						swipeListener.onLeftToRightSwipe();
					} else {
						swipeListener.onRightToLeftSwipe();
					}
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's result is ignored and the event still reaches WebView, so a fling that
		// turns the page does not stop normal scrolling.
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollChangedListener != null) {
			// Only the new position is passed on; the old values are dropped.
			scrollChangedListener.onScroll(l, t);
		}
	}

	public void setSwipeListener(ISwipeListener swipeListener) {
		this.swipeListener = swipeListener;
	}

	public void setScrollChangedListener(IScrollChangedListener scrollChangedListener) {
		this.scrollChangedListener = scrollChangedListener;
	}

	public interface IScrollChangedListener {
		void onScroll(int x, int y);
	}
}
