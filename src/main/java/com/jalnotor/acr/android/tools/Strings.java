package com.jalnotor.acr.android.tools;

import java.util.Locale;

/**
 * Static string helpers.
 */
public abstract class Strings {

	// ==========================================================================
	// Methods
	// ==========================================================================

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * The number of leading characters the two names share, ignoring case: "Batman ep1" and
	 * "batman ep2" give 9. A null name gives 0.
	 */
	public static int getSimilarityLevel(String first, String second) {
		int level = 0;

		if (first != null && second != null) {
			String a = first.toLowerCase(Locale.US);
			String b = second.toLowerCase(Locale.US);
			int max = Math.min(a.length(), b.length());

			while (level < max && a.charAt(level) == b.charAt(level)) {
				level++;
			}
		}

		return level;
	}

	/**
	 * Adds an "s" to the word unless count is exactly one.
	 */
	public static String pluralize(String word, int count) {
		return count == 1 ? word : word + "s";
	}

	public static String ucfirst(String value) {
		if (isNullOrEmpty(value)) {
			return value;
		}

		return value.substring(0, 1).toUpperCase(Locale.US) + value.substring(1);
	}

}
