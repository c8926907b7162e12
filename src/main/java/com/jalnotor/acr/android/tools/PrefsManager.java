/*
 * Wraps one private SharedPreferences file named appPrefs behind static helpers. init must run
 * before any other call, since every accessor uses the prefs field it sets, and only the first
 * init call opens the file. Readers return a fixed default on a missing key or a read error. The
 * edit overloads each write one value synchronously with commit.
 */
package com.jalnotor.acr.android.tools;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefsManager {

	// ==========================================================================
	// Fields
	// ==========================================================================

	private static SharedPreferences prefs;
	public static boolean mIsInit = false;

	// ==========================================================================
	// Methods
	// ==========================================================================

	public static void init(Context context) {
		if (!mIsInit) {
			prefs = context.getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
			mIsInit = true;
		}
	}

	public static boolean hasKey(String key) {
		return prefs.contains(key);
	}

	public static String getString(String key) {
		String value = null;

		try {
			value = prefs.getString(key, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * Returns -1 when the key is missing or holds a non-int value, so a stored -1 cannot be told
	 * apart from an absent key.
	 */
	public static int getInteger(String key) {
		int value = -1;

		try {
			value = prefs.getInt(key, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public static boolean getBoolean(String key) {
		boolean value = false;
		try {
			value = prefs.getBoolean(key, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Returns commit's result: true once the value is written to disk, false if the write fails or
	 * an exception is caught.
	 */
	public static boolean edit(String key, String value) {
		boolean result = false;
		try {
			SharedPreferences.Editor editor;
			editor = prefs.edit();
			editor.putString(key, value);
			result = editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static boolean edit(String key, int value) {
		boolean result = false;
		try {
			SharedPreferences.Editor editor;
			editor = prefs.edit();
			editor.putInt(key, value);
			result = editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean edit(String key, boolean value) {
		boolean result = false;

		try {
			SharedPreferences.Editor editor;
			editor = prefs.edit();
			editor.putBoolean(key, value);
			result = editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static boolean isInit() {
		return mIsInit;
	}

}
