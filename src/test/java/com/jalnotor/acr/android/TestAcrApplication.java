package com.jalnotor.acr.android;

import com.jalnotor.acr.android.testing.Billing;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's stand-in for the phone's installer: it grants the manifest's permissions and binds
 * the billing stand-in before the app's own onCreate runs (Parse checks ACCESS_NETWORK_STATE once
 * while it initialises).
 */
public class TestAcrApplication extends AcrApplication {

    @Override
    public void onCreate() {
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
}
