/*
 * Holds fixed feature switches and tells whether the installed build is a beta.
 */
package com.jalnotor.acr.android.comics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Uatu
 * Feature flags and beta mode detection
 */
public final class Uatu {

    public static final boolean PDF_READING = true;
    public static final boolean IMPROVED_SD_IMPORT = true;
    public static final boolean COMICTAGS_SUPPORT = true;
    public static final boolean GAUNTLET_SUPPORT = true;


    private Uatu() {
    }

    /**
     * Treats any version name containing a lowercase "b" as beta, for example 2.1b3; when the
     * package manager cannot find this package, it returns false.
     */
    public static boolean isInBetaMode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return (pInfo.versionName.contains("b"));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


}
