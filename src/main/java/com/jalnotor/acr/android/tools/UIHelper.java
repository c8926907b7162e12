/*
 * Static helpers that take a Context on each call and keep no state of their own: they show
 * toasts, read the display size, tell tablets and landscape apart from the current configuration,
 * and turn dp into pixels from the display density.
 */
package com.jalnotor.acr.android.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Static screen and toast helpers.
 */
public abstract class UIHelper {

	// ==========================================================================
	// Constants
	// ==========================================================================

	private static final int TABLET_MIN_WIDTH_DP = 600;

	// ==========================================================================
	// Methods
	// ==========================================================================

	public static void toast(Context context, String message) {
		// The plain variant uses the short duration.
		toast(context, message, false);
	}

	/**
	 * isLong shows the toast for the long duration.
	 */
	public static void toast(Context context, String message, boolean isLong) {
		Toast.makeText(context, message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static void toast(Context context, int messageId) {
		// The id is resolved to its string first, so this also ends in the short two-argument
		// toast.
		toast(context, context.getString(messageId));
	}

	/**
	 * Size of the display in pixels, x being the width.
	 */
	public static Point getScreenDimensions(Context context) {
		Point size = new Point();
		// Fills the Point in place with the size of the default display.
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getSize(size);

		return size;
	}

	/**
	 * A tablet is a screen whose smallest side is at least 600 dp.
	 */
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
	}

	public static boolean isInLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Density is taken relative to the 160 dpi baseline: on a 320 dpi screen, 16 dp gives 16 ×
		// 2 = 32 px; the float cast keeps ratios such as 240 / 160 = 1.5 from being truncated to
		// 1.
		return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}

}
