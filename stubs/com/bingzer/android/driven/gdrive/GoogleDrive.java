package com.bingzer.android.driven.gdrive;

import com.bingzer.android.driven.LocalDrive;

/**
 * Stand-in for Driven's GoogleDrive provider (Google Drive can't be had here): a working
 * replacement serving a local folder, see LocalDrive (system property driven.gdrive.folder,
 * default files/gdrive). Its sign-in stand-in is GoogleDriveActivity.
 */
public class GoogleDrive extends LocalDrive {

    public GoogleDrive() {
        super("GoogleDrive", "gdrive");
    }
}
