/*
 * Declares one public string constant, LAST_READ_COMIC_KEY, for other code to reference.
 */
package com.jalnotor.acr.android.api.wear;

public class WearUtils {
    public static final String LAST_READ_COMIC_KEY = "LAST_READ_COMIC_KEY";
}
