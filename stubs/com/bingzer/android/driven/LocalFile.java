package com.bingzer.android.driven;

import java.io.File;

/**
 * Stand-in for Driven's LocalFile: the file on the device that a download writes to.
 */
public class LocalFile {

    private final File file;

    public LocalFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
