/*
 * Replaces the application so that each test begins from a process-like state: newProcess clears,
 * by reflection on private fields, the singletons and static flags that the app and its libraries
 * keep. After that, permissions are granted, billing is installed and AcrApplication.onCreate
 * runs. Any failed lookup or write aborts start-up with IllegalStateException, so a renamed or
 * removed field shows up as a failing test rather than as state left over from an earlier test.
 */
package com.jalnotor.acr.android;

import com.jalnotor.acr.android.testing.Billing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's stand-in for the phone's installer and process start. Robolectric keeps the app's
 * static state from one test to the next, so each test first gets what a new process has; then the
 * manifest's permissions are granted and the billing stand-in is bound before the app's own onCreate
 * runs (Parse checks ACCESS_NETWORK_STATE once while it initialises).
 */
public class TestAcrApplication extends AcrApplication {

    @Override
    public void onCreate() {
        // Must come first: otherwise super.onCreate would find the previous test's singletons and
        // flags still set.
        newProcess();
        shadowOf(this).grantPermissions(
                android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE,
                android.Manifest.permission.ACCESS_WIFI_STATE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.SET_WALLPAPER);
        Billing.install(this);
        super.onCreate();
    }

    private static void newProcess() {
        try {
            // Resets the Parse library's static state through its private static destroy method,
            // called with a null receiver.
            Method destroy = com.parse.Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
            set("com.squareup.picasso.Picasso", "singleton", null);
            set("com.jalnotor.acr.android.tools.DataContainer", "instance", null);
            set("com.jalnotor.acr.android.tools.PrefsManager", "mIsInit", false);
            set("com.jalnotor.acr.android.MainActivity", "hasSynchronized", false);
            set("com.jalnotor.acr.android.MainActivity", "currentFragmentIndex", 0);
            set("com.jalnotor.acr.android.MainActivity", "askForReview", null);
            set("com.jalnotor.acr.android.activities.ReaderActivity", "currentPageIndex", 0);
            set("com.jalnotor.acr.android.activities.LoginActivity", "isLoading", false);
            set("com.jalnotor.acr.android.activities.LoginActivity", "hasRecoveredPassword", false);
            set("com.jalnotor.acr.android.activities.LoginActivity", "current", null);
            set("com.jalnotor.acr.android.activities.SignupActivity", "isLoading", false);
            set("com.jalnotor.acr.android.fragments.CollectionsFragment", "hasNotSearchedForSuggestions", true);
            ((AtomicBoolean) field("com.jalnotor.acr.android.fragments.MainFragment", "isLoading").get(null)).set(false);
            set("com.jalnotor.acr.android.fragments.MainFragment", "canLoadCoversInBackground", true);
            set("com.jalnotor.acr.android.api.parse.ParseHelper", "parseUserExtension", null);
            set("com.jalnotor.acr.android.api.cast.CastHelper", "castManager", null);
            set("com.google.android.libraries.cast.companionlibrary.cast.DataCastManager", "instance", null);
            set("com.jalnotor.acr.android.api.inapp.InAppPurchaseHelper", "instance", null);
            // Each listed AndroidAnnotations singleton bean keeps its object in a static instance_
            // field; clearing it makes the next lookup build a fresh bean.
            for (String bean : new String[]{"events.OttoBus_", "comics.SnapshotHelper_", "api.gauntlet.GauntletHelper_",
                    "api.gauntlet.comicstreamer.ComicStreamerApi_", "api.gauntlet.onedrive.OnedriveApi_",
                    "api.gauntlet.box.BoxApi_", "api.ComicBookInfo.MetadataHelper_"}) {
                set("com.jalnotor.acr.android." + bean, "instance_", null);
            }
            // These static lists, like the isLoading flag above, are reset in place rather than
            // replaced, so any code still holding the same object sees the reset.
            for (String[] list : new String[][]{{"activities.CollectionDetailsActivity", "listCollectionComics"},
                    {"comics.ComicsManager", "listImportedPdfComics"}}) {
                ((Collection<?>) field("com.jalnotor.acr.android." + list[0], list[1]).get(null)).clear();
            }
        } catch (Exception e) {
            // Wrapping the checked reflection exceptions in an unchecked one lets onCreate, which
            // cannot throw them, fail the test at start-up.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Finds only fields declared by the named class itself, private ones included, not inherited
     * ones, and makes them accessible.
     */
    private static Field field(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(String className, String name, Object value) throws Exception {
        // The null receiver means every target must be a static field; an instance field would
        // throw here.
        field(className, name).set(null, value);
    }
}
