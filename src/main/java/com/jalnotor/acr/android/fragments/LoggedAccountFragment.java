/*
 * Shows the signed-in user's reading statistics in a drawer fragment and lets them sync with
 * Parse, open detailed statistics or log out. Once the views are injected, afterViews styles the
 * labels and calls bindStats, which adds up read counts from Parse comics and from local comics
 * that are not on Parse, then fills the labels from fields on the current ParseUser. A sync tap
 * runs off the UI thread: it resolves conflicts, saves the user and reports back through the
 * parent activity, showing the sync button again on success or failure. onResume and logout move
 * the drawer to item 1.
 */
package com.jalnotor.acr.android.fragments;

import android.view.View;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.StatisticsActivity_;
import com.jalnotor.acr.android.api.parse.IParseUserRefreshedListener;
import com.jalnotor.acr.android.api.parse.ParseComic;
import com.jalnotor.acr.android.api.parse.ParseHelper;
import com.jalnotor.acr.android.comics.ComicsManager;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.FontManager;
import com.jalnotor.acr.android.tools.NetworkHelper;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_logged_account)
public class LoggedAccountFragment extends DrawerFragment {
	@ViewById
	TextView statsReadPagesLabel;
	@ViewById
	TextView statsReadComicsLabel;
	@ViewById
	TextView mostReadComicLabel;
	@ViewById
	TextView mostReadComicCountLabel;
	@ViewById
	TextView profileTitle;
	@ViewById
	View syncButton;
	@ViewById
	View logoutButton;
	@ViewById
	TextView ellapsedTimeLabel;
	@ViewById
	TextView ellapsedTimeAndroidLabel;

	/**
	 * There is nothing to list or search on this screen, so the adapter and search hooks inherited
	 * from DrawerFragment are left empty.
	 */
	@Override
	public void updateAdapter() {
	}

	@Override
	public void reinitSearch() {

	}

	@Override
	public void searchThroughComics(String s) {

	}

	@AfterViews
	void afterViews() {
		// Views are styled and filled only for a logged-in user; onResume sends others to the
		// library.
		if (ParseHelper.isConnected()) {
			this.profileTitle.setTypeface(FontManager.RobotoLight);
			this.statsReadPagesLabel.setTypeface(FontManager.RobotoLight);
			this.statsReadComicsLabel.setTypeface(FontManager.RobotoLight);
			this.mostReadComicLabel.setTypeface(FontManager.RobotoLight);
			this.mostReadComicCountLabel.setTypeface(FontManager.RobotoLight);
			this.ellapsedTimeLabel.setTypeface(FontManager.RobotoLight);
			this.ellapsedTimeAndroidLabel.setTypeface(FontManager.RobotoLight);
			bindStats();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The check runs on every resume, so this screen is never left showing without a connected
		// user; item 1 is also where logout goes.
		if (!ParseHelper.isConnected())
			getParentActivity().selectDrawerItem(1);
	}

	@Override
	public void onMenuOpen(View anchor, int position, Comic selectedComic) {

	}

	/**
	 * Parse entries win over a local comic with the same name, and because the comparison is
	 * strict, a tie keeps the comic counted first. Example: Parse {A:5} and local {A:9, B:7} give
	 * a total of 12 and make B the most read with 7, because local A is skipped.
	 */
	private void bindStats() {
		String mostReadComicName = null;
		int maxReadValue = 0, totalReadPages = 0;
		List<ParseComic> listParseComics = ParseHelper.getListParseComics();

		// Names already counted from Parse, used to skip the matching local entries.
		Set<String> setAlreadyAddedComics = new HashSet<String>();
		for (ParseComic pc : listParseComics) {
			setAlreadyAddedComics.add(pc.name);
			totalReadPages += pc.readTimesCount;
			if (pc.readTimesCount > maxReadValue) {
				mostReadComicName = pc.name;
				maxReadValue = pc.readTimesCount;
			}
		}

		// Local comics not already counted from Parse
		List<Comic> listComics = DataContainer.getInstance().user.listComics;
		for (Comic c : listComics) {
			if (!setAlreadyAddedComics.contains(c.name)) {
				totalReadPages += c.readCount;
				if (c.readCount > maxReadValue) {
					mostReadComicName = c.name;
					maxReadValue = c.readCount;
				}
			}
		}

		ParseUser currentUser = ParseUser.getCurrentUser();
		int totalReadComics = currentUser.getInt(ParseHelper.KEY_TOTAL_COMICS_READ);
		// If the stored comics count is zero but reads were counted, the summed value is shown and
		// put on the user object; put changes only the local object until a save such as the one
		// in onSyncClick.
		if (totalReadComics == 0 && totalReadPages > 0) {
			totalReadComics = totalReadPages;
			currentUser.put(ParseHelper.KEY_TOTAL_COMICS_READ, totalReadPages);
		}

		this.profileTitle.setText(currentUser.getUsername());
		this.statsReadComicsLabel.setText(Integer.toString(totalReadComics));
		// This label reads the user's stored pages field directly, not the total added up above.
		this.statsReadPagesLabel
				.setText(Integer.toString(currentUser.getInt(ParseHelper.KEY_TOTAL_PAGES_READ)));
		// If no read count is above zero the name stays null, and both labels keep their layout
		// text.
		if (mostReadComicName != null) {
			this.mostReadComicLabel.setText(mostReadComicName);
			this.mostReadComicCountLabel.setText(Integer.toString(maxReadValue));
		}
		// Ellapsed time
		int ellapsedTimeMinutes = currentUser.getInt(ParseHelper.KEY_ELLAPSED_TIME);
		this.ellapsedTimeLabel.setText(getFormattedTimeFromMinutes(ellapsedTimeMinutes));

		ellapsedTimeMinutes = currentUser.getInt(ParseHelper.KEY_ELLAPSED_TIME_ANDROID);
		this.ellapsedTimeAndroidLabel.setText(getFormattedTimeFromMinutes(ellapsedTimeMinutes));
	}

	/**
	 * Zero days or hours are left out, but minutes are always shown. Example: 1505 is 1 day with
	 * 65 left over, which is 1 hour and 5 minutes, giving "1d1h5m"; 60 gives "1h0m" and 0 gives
	 * "0m".
	 */
	private String getFormattedTimeFromMinutes(int minutes) {
		int days = minutes / (60 * 24);
		minutes = minutes % (60 * 24);
		int hours = minutes / 60;
		minutes = minutes % 60;
		StringBuilder sb = new StringBuilder();
		if (days > 0) {
			sb.append(days);
			sb.append("d");
		}
		if (hours > 0) {
			sb.append(hours);
			sb.append("h");
		}
		sb.append(minutes);
		sb.append("m");
		return sb.toString();
	}

	@Click(R.id.fragment_logged_account_sync_button)
	@Background
	public void onSyncClick() {
		// This method runs on a background thread, so all view changes go through
		// changeSyncButtonVisibility and the activity's toastInUiThread.
		if (NetworkHelper.isConnected(getActivity())) {
			changeSyncButtonVisibility(false);
			this.getParentActivity().displayProgressBar(true);
			ComicsManager.resolveUserConflicts(new IParseUserRefreshedListener() {
				@Override
				public void onParseUserRefreshed() {
					// The user is prepared and saved only after conflicts have been resolved.
					ParseHelper.prepareUserForSave();
					ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							// The null check skips all UI work if the parent activity is gone by
							// the time the save finishes.
							if (getParentActivity() != null) {
								getParentActivity().displayProgressBar(false);
								changeSyncButtonVisibility(true);
								if (e != null) {
									getParentActivity().toastInUiThread(
											getString(R.string.sync_network_error));
								} else {
									getParentActivity().toastInUiThread(
											getParentActivity().getString(R.string.sync_success));
									getParentActivity().updateDrawerHeader();
									// On success the local library is also saved.
									DataContainer.getInstance().saveComicsLib();
								}
							}
						}
					});

				}

				@Override
				public void onParseUserError(Exception e) {
					if (getParentActivity() != null) {
						getParentActivity().displayProgressBar(false);
						changeSyncButtonVisibility(true);
						// A null error only shows the button again, without a toast.
						if (e != null) {
							getParentActivity().toastInUiThread(
									getString(R.string.sync_network_error));
						}
					}
				}
			});
		} else {
			getParentActivity().toastInUiThread(getString(R.string.sync_network_error));
		}
	}

	/**
	 * Runs on the UI thread so background callers can change the view; GONE takes the button out
	 * of the layout, not just out of sight.
	 */
	@UiThread
	protected void changeSyncButtonVisibility(boolean visible) {
		if (visible)
			syncButton.setVisibility(View.VISIBLE);
		else
			syncButton.setVisibility(View.GONE);
	}

	@Click(R.id.fragment_logged_account_stats_button)
	void onStatsClick() {
		StatisticsActivity_.intent(getActivity()).start();
	}

	@Click(R.id.fragment_logged_account_logout_button)
	void onLogoutClick() {
		ParseUser.logOut();
		// The helper's user data is refreshed after logOut, before the drawer leaves this screen.
		ParseHelper.refreshUserExtension();
		getParentActivity().selectDrawerItem(1);
	}
}
