package com.jalnotor.acr.android.activities;

import android.webkit.WebView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.api.gauntlet.GauntletAbstractAuthActivity;
import com.jalnotor.acr.android.api.gauntlet.GauntletHelper;
import com.jalnotor.acr.android.api.gauntlet.box.BoxApi;
import com.jalnotor.acr.android.tools.RandomExtension;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Activity to obtain a registration code from Box's oauth webservice.
 */
@EActivity(R.layout.activity_box_config)
public class BoxConfigActivity extends GauntletAbstractAuthActivity {

    private static final String OAUTH_URL = "oauth2/authorize?" +
            "response_type=code" +
            "&client_id=%s" +
            "&redirect_uri=%s" +
            "&state=%s";

    @Bean
    BoxApi boxApiClient;

    @ViewById
    WebView boxWebview;

    /**
     * Default method.
     */
    @AfterViews
    void afterViews() {
        this.setActionBarTitle(this.getString(R.string.sync_box));

        // The API is prepared for authentication before the login page loads.
        this.boxApiClient.initApiForAuth();
        this.initWebview(boxWebview);
        this.loadWebview();
    }

    /**
     * Loads the login page from Box.
     */
    @Override
    protected void loadWebview() {
        // A new 16-character state value is generated on every load and kept in forgeryToken.
        forgeryToken = RandomExtension.generateRandomString(16);
        // Placeholders are filled in order: client id, redirect URI, state. String.format inserts
        // them without URL encoding.
        String url = "https://app.box.com/api/" + String.format(OAUTH_URL, GauntletHelper.BOX_CLIENT_ID, REDIRECT_URI, forgeryToken);
        boxWebview.loadUrl(url);
    }

    /**
     * Loads an access token from Box.
     *
     * @param code provided by the webview.
     */
    @Override
    @Background
    protected void loadAccessToken(String code) {
        this.displayProgressBar(true);
        try {
            // This runs off the UI thread. A thrown exception, such as a refused code or a network
            // error, counts as a failed sign-in.
            boolean isTokenRetrieved = boxApiClient.getAccessTokenFromWebview(code);
            onTokenLoaded(isTokenRetrieved);
        } catch (Exception ex) {
            ex.printStackTrace();
            onTokenLoaded(false);
        }

        // Reached after both success and a caught exception, so the progress bar is always hidden.
        this.displayProgressBar(false);
    }
}
