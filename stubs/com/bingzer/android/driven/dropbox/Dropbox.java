package com.bingzer.android.driven.dropbox;

import com.bingzer.android.driven.LocalDrive;

/**
 * Stand-in for Driven's Dropbox provider (Dropbox can't be had here): a working replacement
 * serving a local folder, see LocalDrive (system property driven.dropbox.folder, default
 * files/dropbox). Its sign-in stand-in is DropboxActivity.
 */
public class Dropbox extends LocalDrive {

    public Dropbox() {
        super("Dropbox", "dropbox");
    }
}
