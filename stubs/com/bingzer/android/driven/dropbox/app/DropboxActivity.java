package com.bingzer.android.driven.dropbox.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bingzer.android.driven.dropbox.Dropbox;

/**
 * Stand-in for Driven's Dropbox sign-in screen (a sign-in service can't be had here): it saves
 * Dropbox's credential and returns RESULT_OK to the activity that launched it. The app key and
 * secret are not needed by the stand-in.
 */
public class DropboxActivity extends Activity {

    private static final int REQUEST_SIGN_IN = 7002;

    public static void launch(Activity activity, String appKey, String appSecret) {
        activity.startActivityForResult(new Intent(activity, DropboxActivity.class), REQUEST_SIGN_IN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Dropbox().saveCredential(this);
        setResult(RESULT_OK);
        finish();
    }
}
