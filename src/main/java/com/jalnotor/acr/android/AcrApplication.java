/*
 * Sets up Parse, Crashlytics, a Google Analytics tracker and a Picasso singleton whose memory
 * cache it keeps a handle on, then tracks minutes spent in the app. Minutes passed to
 * addMinutesInThisSession pile up until onDestroy adds them to the shared user data and the Parse
 * user, queues a save at most once per ten minutes, and resets the counter. Analytics events turn
 * string resource ids into category and action text, and getAppType picks the content kind from
 * package name substrings.
 */
package com.jalnotor.acr.android;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.jalnotor.acr.android.api.parse.ParseHelper;
import com.jalnotor.acr.android.tools.DataContainer;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.parse.ParseUser;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

/**
 * Application Class
 * Initialize Parse, Crashlytics, Picasso & Google Analytics
 */
public class AcrApplication extends Application {

    /**
     * Throttles saves: set when a save is queued and cleared by a delayed task ten minutes later;
     * while set, onDestroy still adds minutes to the Parse user but queues no save.
     */
    private boolean hasSaveTheSession = false;
    private long minutesInThisSession = 0;
    private Tracker mGATracker;

    // Picasso
    private LruCache picassoCache;

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize Parse
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");

        // Initialize Crashlytics
        Fabric.with(this, new Crashlytics());

        // Init & Configure GA
        GoogleAnalytics mGA = GoogleAnalytics.getInstance(this);
        mGATracker = mGA.newTracker(getString(R.string.ga_trackingId));
        mGATracker.enableExceptionReporting(true);
        // The timeout is in seconds, so 300 means a five minute session gap.
        mGATracker.setSessionTimeout(300);
        mGATracker.enableAutoActivityTracking(true);
        mGA.enableAutoActivityReports(this);

        // Init Picasso with a custom cache instance
        Picasso.Builder builder = new Picasso.Builder(this);
        picassoCache = new LruCache(this);
        builder.memoryCache(picassoCache);
        // Picasso accepts only one singleton, so this must run before anything creates the default
        // instance, or it throws.
        Picasso.setSingletonInstance(builder.build());
    }

    public void onDestroy() {
        // Done before the Parse check, so the local total grows even when no Parse user is logged
        // in.
        DataContainer.getInstance().user.minutesSpentOnTheApp += minutesInThisSession;

        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) {
            ParseHelper.prepareUserForSave();
            ParseHelper.addMinutesSpent(minutesInThisSession);

            if (!hasSaveTheSession) {
                try {
                    Log.d("ACR", "Saving the user");
                    hasSaveTheSession = true;
                    parseUser.saveEventually();

                    // Set again hasSaveTheSession to false after 10 minutes
                    final Handler handler = new Handler();
                    // The Handler uses the calling thread's Looper, so the reset runs on that
                    // thread after 10 * 60000 ms, which is 600000 ms or ten minutes.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hasSaveTheSession = false;
                        }
                    }, 10 * 60000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The minutes are counted now, so a later call adds only the ones spent after this one.
        minutesInThisSession = 0;
    }

    /**
     * Kind of content the app handles (comic, epub or manga), derived from the package name
     */
    public enum APP_TYPE {
        COMIC, EPUB, MANGA
    }

    public void sendEventToAnalytics(int category, int action) {
        this.sendEventToAnalytics(category, action, "");
    }

    public void sendEventToAnalytics(int categoryId, int actionId, String label) {
        try {
            // getString throws for an unknown resource id; the catch keeps an analytics failure
            // from reaching the caller.
            mGATracker.send(new HitBuilders.EventBuilder().setCategory(getString(categoryId)).setAction(getString(actionId)).setLabel(label).build());
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public void addMinutesInThisSession(long minutesInThisSession) {
        this.minutesInThisSession += minutesInThisSession;
    }

    public void clearPicassoCache() {
        picassoCache.clear();
    }

    public static APP_TYPE getAppType(Context context) {
        if (context == null) {
            return APP_TYPE.COMIC;
        } else {
            String packageName = context.getPackageName();
            // With "com.jalnotor.acr.android.zoran" this returns EPUB; "zoran" is tested first, so
            // a name holding both substrings is EPUB.
            if (packageName.contains("zoran")) {
                return APP_TYPE.EPUB;
            } else if (packageName.contains("bushi")) {
                return APP_TYPE.MANGA;
            }
        }

        return APP_TYPE.COMIC;
    }
}
