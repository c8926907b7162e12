/*
 * Shows a dialog whose spinner lists the names of the comics in the shared library, and on
 * confirmation asks the hosting settings activity to delete the comic file at the chosen position.
 * The constructor sets the dialog layout and button labels. onBindDialogView fills the spinner
 * each time the dialog view is bound, and onDialogClosed reads the spinner's position afterwards,
 * so the view must have been bound before the dialog closes.
 */
package com.jalnotor.acr.android.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.SettingsActivity;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache Preference
 */
public class CachePreference extends DialogPreference {

	// ==========================================================================
	// Fields
	// ==========================================================================

	private Spinner comicsSpinner;

	// ==========================================================================
	// Constructors
	// ==========================================================================

	public CachePreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDialogLayoutResource(R.layout.preference_cache);

		setPositiveButtonText("Delete");
		setNegativeButtonText(android.R.string.cancel);
	}

	// ==========================================================================
	// Methods
	// ==========================================================================

	@Override
	protected void onBindDialogView(View view) {
		super.onBindView(view);

		comicsSpinner = (Spinner) view.findViewById(R.id.comicsSpinner);

		List<String> listComicName = new ArrayList<String>();
		// Null comics and comics with a null or empty name are left out of the spinner list.
		for (Comic comic : DataContainer.getInstance().user.listComics) {
			if (comic != null && !Strings.isNullOrEmpty(comic.name)) {
				listComicName.add(comic.name);
			}
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, listComicName);
		comicsSpinner.setAdapter(adapter);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Nothing is deleted on Cancel or when the spinner has no selection, which gives a
		// negative position, for example with an empty library. The context is cast to
		// SettingsActivity, so this preference must be hosted by that activity.
		if (positiveResult && comicsSpinner.getSelectedItemPosition() >= 0) {
			((SettingsActivity) getContext()).deleteComicFile(comicsSpinner.getSelectedItemPosition());
		}
	}
}
