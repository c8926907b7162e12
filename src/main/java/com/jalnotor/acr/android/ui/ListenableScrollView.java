/*
 * Scroll view whose position changes, after its own handling, are passed on to one optional
 * listener together with the view itself.
 */
package com.jalnotor.acr.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll changes to a listener.
 */
public class ListenableScrollView extends ScrollView {

	/**
	 * At most one listener: setting another replaces it, and null turns reporting off.
	 */
	private OnScrollChangedListener onScrollChangedListener;

	public ListenableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
		this.onScrollChangedListener = onScrollChangedListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollChangedListener != null) {
			onScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	public interface OnScrollChangedListener {
		void onScrollChanged(ScrollView source, int l, int t, int oldl, int oldt);
	}
}
