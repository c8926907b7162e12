package com.jalnotor.acr.android.tools;

import java.util.List;
import java.util.Random;

/**
 * Static random helpers.
 */
public abstract class RandomExtension {

	// ==========================================================================
	// Fields
	// ==========================================================================

	private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final Random random = new Random();

	// ==========================================================================
	// Methods
	// ==========================================================================

	/**
	 * A number between min and max, both included.
	 */
	public static int nextInt(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * Letters and digits only, so the result is safe in file names.
	 */
	public static String generateRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);

		for (int i = 0; i < length; i++) {
			sb.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
		}

		return sb.toString();
	}

	/**
	 * Null for a null or empty list.
	 */
	public static <T> T getRandomElementOfList(List<T> list) {
		if (list == null || list.isEmpty()) {
			return null;
		}

		return list.get(random.nextInt(list.size()));
	}

}
