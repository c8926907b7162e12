/*
 * Holds app-wide state in one lazily created instance: the user's library, the current selection,
 * loading messages and search history. init must run first. It stores the context, initializes
 * PrefsManager and restores the library and search history from JSON saved there. After that,
 * saveComicsLib sorts the library, writes it back and hands its comics to the export helper.
 * Search history is written to PrefsManager on every change. The access checks read the installed
 * package's version name and fall back to flags on the user.
 */
package com.jalnotor.acr.android.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalnotor.acr.android.api.gauntlet.GauntletHelper_;
import com.jalnotor.acr.android.comics.Chronicler;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.models.ComicsCollection;
import com.jalnotor.acr.android.models.LoadingMessage;
import com.jalnotor.acr.android.models.User;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DataContainer {

	// ==========================================================================
	// Constantes
	// ==========================================================================


	private static DataContainer instance = null;
	/**
	 * The library and search history are stored as JSON strings under COMICS_LIB_KEY and
	 * PREFS_SEARCH_HISTORY in PrefsManager, while PREF_DEFAULT_SORT is read from the default
	 * shared preferences.
	 */
	public static final String COMICS_LIB_KEY = "COMICS_LIB_KEY";
	public static final String PREFS_FIRST_LAUNCH = "PREFS_FIRST_LAUNCH";
	public static final String PREF_DEFAULT_SORT = "PREF_DEFAULT_SORT";
	private static final String PREFS_SEARCH_HISTORY = "PREFS_SEARCH_HISTORY";
	/**
	 * When the library holds more than this many comics, saveComicsLib serializes a User.clone
	 * copy instead of the live user: with 41 comics the copy is used, with 40 the live object.
	 */
	public static final int MAX_COMICS_BEFORE_OPTI = 40;

	// ==========================================================================
	// Fields
	// ==========================================================================

	public User user = new User();
	public ComicsCollection selectedCollection;
	public Comic selectedComic;
	public Gson gson = new Gson();

	public boolean isFirstLaunch;
	public boolean isInit = false;
	public boolean hasScannedAtLaunch = false;

	private List<LoadingMessage> listLoadingMessages = new ArrayList<LoadingMessage>();
	private List<String> listComicsLoadedFromCloud = new ArrayList<String>();
	/**
	 * A LinkedHashSet keeps a search at its first position when it is added again, since re-adding
	 * an existing element does not move it.
	 */
	private Set<String> listSearchHistory = new LinkedHashSet<String>();

	private final Object lock = new Object();

    /**
     * Set while a save runs and cleared after the write or in either catch block; a call that
     * finds it set returns without saving.
     */
    private boolean isSavingLibrary = false;

	private SharedPreferences userPrefs;

	private Context context;

	public boolean wantsSnapshots = false;

	// ==========================================================================
	// Constructors
	// ==========================================================================

	private DataContainer() {
		super();
	}

	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static DataContainer getInstance() {
		if (instance == null) {
			instance = new DataContainer();
		}
		return instance;
	}

	// ==========================================================================
	// Methods
	// ==========================================================================

	public void init(Context context) {

		// isInit is set only after both restores succeed, so if any step throws, the error is
		// printed and a later call tries again. Absent keys keep the defaults, an empty User and
		// an empty history.
		if (!isInit) {
			try {
				this.context = context;
				userPrefs = PreferenceManager.getDefaultSharedPreferences(context);

				String userAsString;
				Type listType;

				PrefsManager.init(context);

				if (PrefsManager.hasKey(COMICS_LIB_KEY)) {
					userAsString = PrefsManager.getString(COMICS_LIB_KEY);
					listType = new TypeToken<User>() {
					}.getType();
					user = gson.fromJson(userAsString, listType);
				}

				if (PrefsManager.hasKey(PREFS_SEARCH_HISTORY)) {
					userAsString = PrefsManager.getString(PREFS_SEARCH_HISTORY);
					listType = new TypeToken<Set<String>>() {
					}.getType();
					listSearchHistory = gson.fromJson(userAsString, listType);
				}

				isInit = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sorts the live library in place, then writes it as JSON under COMICS_LIB_KEY and passes the
	 * saved comics to the export helper when a context is known.
	 */
	public synchronized void saveComicsLib() {
		try {
            if (!isSavingLibrary) {
                isSavingLibrary = true;
                Log.d("ACR", "Saving library");

				User userToSave;
                synchronized (lock) {
					sortLibrary();

					userToSave = user;

					if (user.listComics.size() > MAX_COMICS_BEFORE_OPTI) {
						userToSave = User.clone(user);
					}

					String userAsString = gson.toJson(userToSave);
					PrefsManager.edit(COMICS_LIB_KEY, userAsString);

                    isSavingLibrary = false;

					if (context != null) {
						GauntletHelper_.getInstance_(context).exportLibrary(userToSave.listComics);
					}
                }
            }
        } catch (Exception e) {
            // Both Exception and Error clear the flag so that a failed save does not block later
            // ones, and both are reported to Crashlytics.
            isSavingLibrary = false;
            e.printStackTrace();
			Crashlytics.getInstance().core.logException(e);
        } catch (Error e) {
			isSavingLibrary = false;
			e.printStackTrace();
			Crashlytics.getInstance().core.logException(e);
		}
	}

	/**
	 * With no PREF_DEFAULT_SORT value, the list is sorted in place with
	 * Comic.AstonishingComparator. Otherwise the list is replaced by what Chronicler.searchComics
	 * returns for that value. Needs init, since userPrefs is set there.
	 */
	private void sortLibrary() {
		String sort = userPrefs.getString(PREF_DEFAULT_SORT, null);

		if (sort == null) {
			Collections.sort(user.listComics, Comic.AstonishingComparator);
		} else {
			user.listComics = Chronicler.searchComics(context, sort, user.listComics);
		}
	}

	/**
	 * Case-insensitive linear search that returns the first match. Returns null when nothing
	 * matches or when the user or its list is missing. Each comic's name must be non-null.
	 */
	public Comic getComicByName(String name) {
		if (user != null && user.listComics != null) {
			for (Comic comic : user.listComics) {
				if (comic.name.equalsIgnoreCase(name)) {
					return comic;
				}
			}
		}

		return null;
	}

	public boolean hasComicInLibraryByName(String name) {
		if (user != null && user.listComics != null) {
			for (Comic comic : user.listComics) {
				if (comic.name.equalsIgnoreCase(name)) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean canAccessSnapshots(Context context) {
		return true;
	}

	/**
	 * Grants access when the installed version name contains "b". Otherwise, or if the package
	 * lookup fails, it uses the user's hasAccessToPdf flag.
	 */
	public boolean canAccessPdfReading(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (pInfo.versionName.contains("b")) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return DataContainer.getInstance().user.hasAccessToPdf;
	}

	public boolean canAccessGauntlet(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (pInfo.versionName.contains("b")) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return user.isHasAccessToG();
	}

	/**
	 * Reads the loading-messages.json asset on first use and keeps the result. While the list
	 * stays empty, each call reads the asset again; on failure the current list is returned.
	 */
	public List<LoadingMessage> getListMessages(Context context) {
		if (listLoadingMessages == null || listLoadingMessages.isEmpty()) {
			try {
				String json = DataContainer.getStringFromAssets(context, "loading-messages.json");
				if (json != null) {
					Type listType = new TypeToken<List<LoadingMessage>>() {}.getType();
					listLoadingMessages = gson.fromJson(json, listType);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Crashlytics.getInstance().core.logException(e);
			}
		}
		return listLoadingMessages;
	}

	public List<String> getListComicsLoadedFromCloud() {
		return listComicsLoadedFromCloud;
	}

	/**
	 * Builds a new set from the search history plus every collection name, so duplicates collapse
	 * and insertion order is not kept.
	 */
	public Set<String> getListSuggestions() {
		Set<String> listSuggestions = new HashSet<String>(listSearchHistory);

		for (ComicsCollection collection : getInstance().user.listCollections) {
			listSuggestions.add(collection.name);
		}

		return listSuggestions;
	}

	/**
	 * Adds the search, trims the history to 24 entries and saves it. A search already present adds
	 * nothing and leaves the size unchanged.
	 */
	public void addSearchHistory(String search) {
		listSearchHistory.add(search);

		// The set keeps the order of the searches, so the oldest one goes first.
		if (listSearchHistory.size() > 24) {
			listSearchHistory.remove(listSearchHistory.iterator().next());
		}

		String historyAsJson = gson.toJson(listSearchHistory);
		PrefsManager.edit(PREFS_SEARCH_HISTORY, historyAsJson);
	}

	public void clearHistory() {
		listSearchHistory.clear();

		String historyAsJson = gson.toJson(listSearchHistory);
		PrefsManager.edit(PREFS_SEARCH_HISTORY, historyAsJson);
	}

	// ==========================================================================
	// IO Methods
	// ==========================================================================

	public static String getStringFromAssets(Context context, String path) throws IOException {
		// Returns null when there is no context or asset manager; a missing asset makes open throw
		// an IOException to the caller.
		if (context != null && context.getAssets() != null) {
			Reader is = new InputStreamReader(context.getAssets().open(path), "UTF-8");

			StringBuilder sb = new StringBuilder();
			int ch;
			// Reads one UTF-8 character at a time.
			while ((ch = is.read()) != -1) {
				sb.append((char) ch);
			}

			String content = sb.toString();
			is.close();
			return content;
		}

		return null;
	}

}
