package com.jalnotor.acr.android.ui;

import android.content.Context;
import android.widget.ImageView;

import com.jalnotor.acr.android.events.ZoomChangedEvent;
import com.squareup.otto.Subscribe;

import org.androidannotations.annotations.EView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Page of a reader: an ImageView zoomed and panned by its PhotoViewAttacher, which reports flings,
 * taps and zoom changes to the reader.
 */
@EView
public class ZoomableImageView extends ImageView {

	// ==========================================================================
	// Fields
	// ==========================================================================

	private PhotoViewAttacher attacher;

	// ==========================================================================
	// Constructors
	// ==========================================================================

	public ZoomableImageView(Context context) {
		super(context);
		attacher = new PhotoViewAttacher(this);
	}

	// ==========================================================================
	// Methods
	// ==========================================================================

	public float getScale() {
		return attacher.getScale();
	}

	/**
	 * Zooms around the middle of the view.
	 */
	public void setScale(float scale) {
		attacher.setScale(scale, getWidth() / 2f, getHeight() / 2f, false);
	}

	public PhotoViewAttacher getAttacher() {
		return attacher;
	}

	/**
	 * The pages are registered on the bus by their adapter. A zoom reported by another page (its
	 * tag differs) is applied here too, so every page keeps the same zoom.
	 */
	@Subscribe
	public void onZoomChanged(ZoomChangedEvent event) {
		if (!event.tag.equals(getTag())) {
			setScale(event.getFactor());
		}
	}
}
