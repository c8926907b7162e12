package com.bingzer.android.driven.gdrive.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bingzer.android.driven.gdrive.GoogleDrive;

/**
 * Stand-in for Driven's Google Drive sign-in screen (a sign-in service can't be had here): it
 * saves GoogleDrive's credential and returns RESULT_OK to the activity that launched it.
 */
public class GoogleDriveActivity extends Activity {

    private static final int REQUEST_SIGN_IN = 7001;

    public static void launch(Activity activity) {
        activity.startActivityForResult(new Intent(activity, GoogleDriveActivity.class), REQUEST_SIGN_IN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new GoogleDrive().saveCredential(this);
        setResult(RESULT_OK);
        finish();
    }
}
