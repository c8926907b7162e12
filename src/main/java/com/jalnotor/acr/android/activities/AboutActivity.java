/*
 * Shows the about screen. Once the layout's views are bound, it loads a bundled HTML page from the
 * app's assets into the web view and gives the review label a light Roboto font. It shows a toast
 * when Uatu reports beta mode, and reviewClick hands off to TaskHelper.marketplaceTask.
 */
package com.jalnotor.acr.android.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.comics.Uatu;
import com.jalnotor.acr.android.tools.FontManager;
import com.jalnotor.acr.android.tools.TaskHelper;
import com.jalnotor.acr.android.tools.UIHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_about)
public class AboutActivity extends ACRActivity
{
    private static final String HD_VERSION_PACKAGE = "com.jalnotor.acr.android.hd";

    @ViewById
    WebView aboutWebview;
    @ViewById
    TextView reviewLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void bindData()
    {
        aboutWebview.loadUrl("file:///android_asset/about/about.html");
        reviewLabel.setTypeface(FontManager.RobotoLight);

        if (Uatu.isInBetaMode(this))
        {
            UIHelper.toast(this, "Beta mode");
        }
    }

    //region OnClicks
    public void reviewClick(View v)
    {
        TaskHelper.marketplaceTask(this);
    }
    //endregion
}
