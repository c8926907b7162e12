package com.jalnotor.acr.android.activities;

import android.preference.PreferenceManager;
import android.view.View;

import com.jalnotor.acr.android.tools.Strings;

import org.androidannotations.annotations.EActivity;

/**
 * Base of the login and sign-up screens, which can also use an address from Google sign-in.
 */
@EActivity
public abstract class GeneralAccountActivity extends ACRActivity {

    /**
     * Settings read by the Google sign-in stand-in below.
     */
    public static final String PREF_GOOGLE_ACCOUNT = "pref_google_account";
    public static final String PREF_GOOGLE_PASSWORD = "pref_google_password";

    /**
     * Called with the address of the Google account and the password to use for it.
     */
    public abstract void onGoogleEmailGet(String email, String password);

    /**
     * The Google button of both screens. Stands in for Google sign-in, which is not part of this
     * project: it hands on the account address and password set in the two settings above, and
     * does nothing when either is unset.
     */
    public void requestGoogleEmail(View view) {
        String email = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_GOOGLE_ACCOUNT, null);
        String password = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_GOOGLE_PASSWORD, null);

        if (!Strings.isNullOrEmpty(email) && !Strings.isNullOrEmpty(password)) {
            onGoogleEmailGet(email, password);
        }
    }
}
