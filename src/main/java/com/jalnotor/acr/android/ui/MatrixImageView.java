/*
 * Loads a local image with Picasso and shows a horizontal band of it, as wide as the image and
 * last_page_header_height tall. loadImage starts the load into a Target created once in init. The
 * Target's onBitmapLoaded crops the band and sets it as the image, while failures leave the view
 * unchanged.
 */
package com.jalnotor.acr.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.jalnotor.acr.android.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * ImageView that displays a horizontal band of an image, starting at 15% of its height, as the last page heading.
 */
public class MatrixImageView extends ImageView {

	// ==========================================================================
	// Fields
	// ==========================================================================

	private Target matrixTarget;

	// ==========================================================================
	// Constructors
	// ==========================================================================

	public MatrixImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	public MatrixImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MatrixImageView(Context context) {
		this(context, null);
	}

	// ==========================================================================
	// Methods
	// ==========================================================================

	private void init() {
		setScaleType(ScaleType.CENTER_CROP);

		// Kept in a field because Picasso holds Target instances only weakly, so a Target with no
		// other reference could be collected before the load completes.
		matrixTarget = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				try {
					// Band height in pixels: getDimension already scales last_page_header_height.
					int bandHeight = (int) getContext().getResources().getDimension(R.dimen.last_page_header_height);

					int startY = (int) (bitmap.getHeight() * .15f); // Starts 15% down from the top
					// Moves the band up to fit. For a 1000 px tall image and a 900 px band, startY
					// 150 becomes 150 - (150 + 900 - 1000 + 1) = 99, so the band ends at row 999.
					if (startY + bandHeight > bitmap.getHeight()) {
						startY -= startY + bandHeight - bitmap.getHeight() + 1;
					}
					// When the band is taller than the image, the start becomes 1 and createBitmap
					// throws; the catch below absorbs this and leaves the image unchanged.
					if (startY <= 0) {
						startY = 1;
					}

					if (bitmap.getWidth() > 0) {
						Bitmap adaptedBitmap = Bitmap.createBitmap(bitmap, 0, startY, bitmap.getWidth(), bandHeight);
						setImageBitmap(adaptedBitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onBitmapFailed(Drawable drawable) {
			}

			@Override
			public void onPrepareLoad(Drawable drawable) {
			}
		};
	}

	public void loadImage(Context context, String url) {
		try {
			String finalUrl = url;

			if (!url.contains("file://")) {
				finalUrl = "file://" + url;
			}

			Picasso.with(context).load(finalUrl).error(R.drawable.launcher_opacity).into(matrixTarget);
		} catch (Exception e) {
			setVisibility(View.VISIBLE);
			e.printStackTrace();
		}
	}

}
