/*
 * Runs the OneDrive sign-in inside a web view. Once the views are bound, it prepares the API
 * client for authentication, sets up the web view and loads a login URL built from the client id,
 * the inherited redirect URI and a fresh random token. loadAccessToken then runs on a background
 * thread: it exchanges the received key for an access token and reports the outcome through
 * onTokenLoaded.
 */
package com.jalnotor.acr.android.activities;

import android.webkit.WebView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.api.gauntlet.GauntletAbstractAuthActivity;
import com.jalnotor.acr.android.api.gauntlet.GauntletHelper;
import com.jalnotor.acr.android.api.gauntlet.onedrive.OnedriveApi;
import com.jalnotor.acr.android.tools.RandomExtension;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_box_config)
public class OnedriveConfigActivity extends GauntletAbstractAuthActivity {

    @ViewById
    WebView boxWebview;

    @Bean
    OnedriveApi onedriveApiClient;

    @AfterViews
    void afterViews() {
        setActionBarTitle(getString(R.string.sync_onedrive));

        onedriveApiClient.initApiForAuth();
        initWebview(boxWebview);
        loadWebview();
    }

    @Override
    protected void loadWebview() {
        // A new 16-character random value is drawn on every load and kept in the inherited
        // forgeryToken field, so a reload never sends the previous value as the third format
        // argument.
        forgeryToken = RandomExtension.generateRandomString(16);
        String url = String.format(OnedriveApi.LOGIN_URL,
                GauntletHelper.ONEDRIVE_CLIENT_ID,
                REDIRECT_URI,
                forgeryToken);

        boxWebview.loadUrl(url);
    }

    @Background
    @Override
    protected void loadAccessToken(String apiKey) {
        displayProgressBar(true);
        // Any exception is reported the same way as a false result. The progress bar is cleared
        // afterward in both cases.
        try {
            boolean success = onedriveApiClient.getAccessTokenFromWebview(apiKey);
            onTokenLoaded(success);
        } catch (Exception e) {
            e.printStackTrace();
            onTokenLoaded(false);
        }
        displayProgressBar(false);
    }
}
