package com.jalnotor.acr.android.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Asks the user to rate the app. Building it counts one launch; once enough launches are counted
 * the question is shown. "Yes" opens the store page and "no thanks" stop the question for good;
 * "remind me later" starts the count again.
 */
public class AskForReviewHelper {

	// ==========================================================================
	// Constants
	// ==========================================================================

	public static final int LAUNCHES_BEFORE_ASKING = 5;
	public static final String PREFS_REVIEW_LAUNCHES = "PREFS_REVIEW_LAUNCHES";
	public static final String PREFS_REVIEW_ANSWERED = "PREFS_REVIEW_ANSWERED";

	// ==========================================================================
	// Constructors
	// ==========================================================================

	public AskForReviewHelper(final Activity activity, int titleId, int messageId, int noThanksId, int remindLaterId, int yesId) {
		PrefsManager.init(activity);

		if (PrefsManager.getBoolean(PREFS_REVIEW_ANSWERED)) {
			return;
		}

		// A missing count reads as -1.
		int launches = Math.max(PrefsManager.getInteger(PREFS_REVIEW_LAUNCHES), 0) + 1;
		PrefsManager.edit(PREFS_REVIEW_LAUNCHES, launches);

		if (launches >= LAUNCHES_BEFORE_ASKING) {
			new AlertDialog.Builder(activity)
					.setTitle(titleId)
					.setMessage(messageId)
					.setPositiveButton(yesId, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							PrefsManager.edit(PREFS_REVIEW_ANSWERED, true);
							TaskHelper.marketplaceTask(activity);
						}
					})
					.setNeutralButton(remindLaterId, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							PrefsManager.edit(PREFS_REVIEW_LAUNCHES, 0);
						}
					})
					.setNegativeButton(noThanksId, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							PrefsManager.edit(PREFS_REVIEW_ANSWERED, true);
						}
					})
					.show();
		}
	}

}
