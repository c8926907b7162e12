package com.jalnotor.acr.android.api.gauntlet;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.ACRActivity;
import com.jalnotor.acr.android.tools.UIHelper;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

/**
 * OAuth sign-in in a WebView. The provider's page ends on REDIRECT_URI with the code and the state
 * it was given; the code is handed to loadAccessToken only when the state is this screen's
 * forgeryToken. The screen returns RESULT_OK once a token is stored, and RESULT_CANCELED on Back.
 */
@EActivity
public abstract class GauntletAbstractAuthActivity extends ACRActivity {

    public static final String REDIRECT_URI = "https://oauth-redirect.example/oauth";

    /**
     * State sent with the login page, set by loadWebview.
     */
    protected String forgeryToken;

    protected void initWebview(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onRedirect(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A redirect sent by the server may skip shouldOverrideUrlLoading.
                if (onRedirect(url)) {
                    view.stopLoading();
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }
        });
    }

    /**
     * @return true if the url is the OAuth redirect, which is never loaded.
     */
    private boolean onRedirect(String url) {
        if (url == null || !url.startsWith(REDIRECT_URI)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter("code");
        String state = uri.getQueryParameter("state");

        if (code != null && forgeryToken != null && forgeryToken.equals(state)) {
            loadAccessToken(code);
        } else {
            // A refused sign-in or a foreign state starts again from a fresh login page.
            loadWebview();
        }
        return true;
    }

    protected abstract void loadWebview();

    /**
     * @param code provided by the webview.
     */
    protected abstract void loadAccessToken(String code);

    /**
     * Called by loadAccessToken from a background thread.
     */
    @UiThread
    protected void onTokenLoaded(boolean success) {
        if (success) {
            setResult(RESULT_OK);
            finish();
        } else {
            UIHelper.toast(this, getString(R.string.sync_auth_error));
            loadWebview();
        }
    }
}
