/*
 * Card for one suggested comic, built from its layout by AndroidAnnotations, which binds the cover
 * and name views. setComicSuggestion fills them, with the cover loaded asynchronously and cropped
 * to fill its view, and setClickListener makes a tap report the card's index back to the fragment.
 * The bound fields stay null until the generated subclass has inflated the layout, so both setters
 * must come after that.
 */
package com.jalnotor.acr.android.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.fragments.LastPageFragment;
import com.jalnotor.acr.android.models.ComicSuggestion;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * A suggested comic on the last page: its cover and name.
 */
@EViewGroup(R.layout.view_suggestion)
public class SuggestionView extends LinearLayout {

	// ==========================================================================
	// Fields
	// ==========================================================================

	@ViewById
	ImageView suggestionCover;
	@ViewById
	TextView suggestionName;

	// ==========================================================================
	// Constructors
	// ==========================================================================

	public SuggestionView(Context context) {
		super(context);
		// Children of the inflated layout are stacked vertically.
		setOrientation(VERTICAL);
	}

	// ==========================================================================
	// Methods
	// ==========================================================================

	public void setComicSuggestion(ComicSuggestion comicSuggestion) {
		suggestionName.setText(comicSuggestion.linkedComic.name);
		// A comic without a cover keeps the empty cover.
		Picasso.with(getContext())
				.load(comicSuggestion.linkedComic.getCoverPath())
				.placeholder(R.drawable.empty_cover)
				.error(R.drawable.empty_cover)
				.fit()
				.centerCrop()
				.into(suggestionCover);
	}

	/**
	 * A tap selects the suggestion at index in the fragment.
	 */
	public void setClickListener(final LastPageFragment fragment, final int index) {
		// Replaces any earlier click listener; the index is captured when this is called, so it
		// must still be the suggestion's position in the fragment when the tap comes.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				fragment.selectSuggestion(index);
			}
		});
	}
}
