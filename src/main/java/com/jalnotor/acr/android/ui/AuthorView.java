/*
 * Provides one editable author row, with a name field, a role spinner and a remove button, built
 * by AndroidAnnotations from view_author. afterViews fills the spinner with every AUTHOR_ROLES
 * value in declaration order, so spinner positions equal role ordinals. bindData and getFilledData
 * rely on that mapping to convert between positions and roles. The remove button reports the row
 * to the listener set with setListener, so the parent can remove it.
 */
package com.jalnotor.acr.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.api.ComicBookInfo.ComicBookInfo;
import com.jalnotor.acr.android.tools.Tuple;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * Author View
 */
@EViewGroup(R.layout.view_author)
public class AuthorView extends LinearLayout {

	// ==========================================================================
	// Fields
	// ==========================================================================

	@ViewById
	EditText authorName;
	@ViewById
	Spinner authorRoleSpinner;
	@ViewById
	View layoutRoot;
	@ViewById
	View removeButton;

	private IRemoveClickListener listener;

	// ==========================================================================
	// Constructors
	// ==========================================================================

	public AuthorView(Context context) {
		super(context);
	}

	public AuthorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AuthorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// ==========================================================================
	// Methods
	// ==========================================================================

	@AfterViews
	void afterViews() {
		ComicBookInfo.AUTHOR_ROLES[] authorRoles = ComicBookInfo.AUTHOR_ROLES.values();
		String[] items = new String[authorRoles.length];

		// Each role's toString becomes the label at the index of its ordinal.
		int counter = 0;
		for (ComicBookInfo.AUTHOR_ROLES role : authorRoles) {
			items[counter] = role.toString();
			counter++;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getContext(),
			android.R.layout.simple_spinner_item, items);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		authorRoleSpinner.setAdapter(adapter);
	}

	/**
	 * Must run after afterViews has set the adapter. A null role selects position 0, the first
	 * declared role.
	 */
	public void bindData(String name, ComicBookInfo.AUTHOR_ROLES role) {
		authorName.setText(name);

		if (role != null) {
			authorRoleSpinner.setSelection(role.ordinal());
		} else {
			authorRoleSpinner.setSelection(0);
		}
	}

	@Click(R.id.removeButton)
	void onRemoveClick() {
		// With no listener set, the click does nothing.
		if (listener != null) {
			listener.onRemoveClick(this);
		}
	}

	/**
	 * Maps the spinner position back to a role by ordinal; for example, position 2 gives
	 * AUTHOR_ROLES.values()[2].
	 */
	public Tuple<String, ComicBookInfo.AUTHOR_ROLES> getFilledData() {
		return new Tuple<String, ComicBookInfo.AUTHOR_ROLES>(authorName.getText().toString(),
			ComicBookInfo.AUTHOR_ROLES.values()[authorRoleSpinner.getSelectedItemPosition()]);
	}

	public void setListener(IRemoveClickListener listener) {
		this.listener = listener;
	}

	// ==========================================================================
	// Inner and Anonymous Classes
	// ==========================================================================

	public interface IRemoveClickListener {
		/**
		 * Receives the row whose remove button was pressed.
		 */
		void onRemoveClick(View view);
	}
}
