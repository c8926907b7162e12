package com.jalnotor.acr.android.tools;

/**
 * Static conversion helpers.
 */
public abstract class Converter {

	// ==========================================================================
	// Methods
	// ==========================================================================

	/**
	 * Converts text to an int. Surrounding spaces are ignored; null or text that is no whole
	 * number gives 0.
	 */
	public static int toInt(String value) {
		int result = 0;

		if (value != null) {
			try {
				result = Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				result = 0;
			}
		}

		return result;
	}

}
