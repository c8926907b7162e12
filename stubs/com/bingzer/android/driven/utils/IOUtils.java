package com.bingzer.android.driven.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Driven's IOUtils: copying a stream into a file.
 */
public class IOUtils {

    /** Copies the stream to the file, replacing it, and closes the stream. */
    public static void copyFile(InputStream input, File file) throws IOException {
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
