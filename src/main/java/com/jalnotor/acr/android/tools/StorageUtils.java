package com.jalnotor.acr.android.tools;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.HashSet;

/**
 * Finds the storage roots the comics scan walks.
 */
public abstract class StorageUtils {

	// ==========================================================================
	// Constants
	// ==========================================================================

	/**
	 * App folders on a storage end with this part; what comes before it is the storage root.
	 */
	private static final String APP_FILES_PART = File.separator + "Android" + File.separator + "data";

	// ==========================================================================
	// Methods
	// ==========================================================================

	/**
	 * The primary external storage when sdCards is false, the removable cards that are mounted when
	 * it is true. The set may be extended by the caller.
	 */
	public static HashSet<String> getStorageSet(Context context, boolean sdCards) {
		HashSet<String> storages = new HashSet<String>();

		if (!sdCards) {
			storages.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Each storage gets its own app folder; the first one is the primary storage.
			File[] appFolders = ContextCompat.getExternalFilesDirs(context, null);

			for (int i = 1; i < appFolders.length; i++) {
				File appFolder = appFolders[i];

				if (appFolder != null && Environment.isExternalStorageRemovable(appFolder)
						&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(appFolder))) {
					String path = appFolder.getAbsolutePath();
					int rootEnd = path.indexOf(APP_FILES_PART);
					storages.add(rootEnd > 0 ? path.substring(0, rootEnd) : path);
				}
			}
		}

		return storages;
	}

	public static boolean hasSdCardStorage(Context context) {
		return !getStorageSet(context, true).isEmpty();
	}

}
