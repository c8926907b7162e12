package com.jalnotor.acr.android.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * ImageView whose image fills the view and keeps its top edge: what does not fit is cut from the
 * bottom (or evenly from both sides).
 */
public class TopCropImageView extends ImageView {

	public TopCropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Runs on each new size, and when a drawable of another size is set (ImageView asks for a new
	 * layout then).
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Drawable drawable = getDrawable();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			float width = right - left;
			float scale = Math.max(width / drawable.getIntrinsicWidth(), (float) (bottom - top) / drawable.getIntrinsicHeight());
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			matrix.postTranslate((width - drawable.getIntrinsicWidth() * scale) / 2, 0);
			setImageMatrix(matrix);
		}
	}

	/**
	 * Loads a file path, with or without the file:// prefix; with no path (null) nothing shows.
	 */
	public void loadImage(String path) {
		Picasso.with(getContext()).load(path == null || path.contains("file://") ? path : "file://" + path).into(this);
	}
}
