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
        forgeryToken = RandomExtension.generateRandomString(16);
        String url = String.format("https://login.live.com/oauth20_authorize.srf?client_id=%s&scope=wl.signin wl.basic wl.skydrive wl.offline_access&response_type=code&redirect_uri=%s&display=touch&state=%s",
                GauntletHelper.ONEDRIVE_CLIENT_ID,
                "https://oauth-redirect.example/oauth",
                forgeryToken);

        boxWebview.loadUrl(url);
    }

    @Background
    @Override
    protected void loadAccessToken(String apiKey) {
        displayProgressBar(true);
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
