/*
 * Loads the Roboto Light font from the app assets into a shared static field. RobotoLight stays
 * null until init has been called with a context, and each call to init loads the font again.
 */
package com.jalnotor.acr.android.tools;

import android.content.Context;
import android.graphics.Typeface;

public abstract class FontManager {

	// ==========================================================================
	// Fields
	// ==========================================================================

	public static Typeface RobotoLight;

	// ==========================================================================
	// Methods
	// ==========================================================================

	public static void init(Context context) {
		RobotoLight = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
	}

}
