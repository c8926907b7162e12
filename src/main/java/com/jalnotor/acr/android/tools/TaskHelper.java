package com.jalnotor.acr.android.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the share, browser and store screens of other apps.
 */
public abstract class TaskHelper {

	// ==========================================================================
	// Constants
	// ==========================================================================

	private static final String MARKET_URL = "market://details?id=";
	private static final String STORE_WEB_URL = "https://play.google.com/store/apps/details?id=";

	// ==========================================================================
	// Methods
	// ==========================================================================

	/**
	 * Offers the text to the apps that can send it, in a chooser with the given title.
	 */
	public static void shareTask(Context context, String chooserTitle, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);

		context.startActivity(Intent.createChooser(intent, chooserTitle));
	}

	public static void browserTask(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Opens this app's page in the store app, or on the store's web site when no store app is
	 * installed.
	 */
	public static void marketplaceTask(Context context) {
		String packageName = context.getPackageName();

		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + packageName)));
		} catch (ActivityNotFoundException e) {
			browserTask(context, STORE_WEB_URL + packageName);
		}
	}

}
