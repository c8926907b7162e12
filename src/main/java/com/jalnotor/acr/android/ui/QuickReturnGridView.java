package com.jalnotor.acr.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid of the collections screen. The quick return (the add button hiding while scrolling down and
 * coming back when scrolling up) is done by the screen through its scroll listener.
 */
public class QuickReturnGridView extends GridView {

	public QuickReturnGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
