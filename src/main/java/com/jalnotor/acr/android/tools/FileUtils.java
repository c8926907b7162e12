package com.jalnotor.acr.android.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static file helpers. Text is read as UTF-8.
 */
public abstract class FileUtils {

	// ==========================================================================
	// Methods
	// ==========================================================================

	/**
	 * Writes the stream to the file, replacing it. The stream is left open for the caller.
	 */
	public static void copy(InputStream input, File destination) throws IOException {
		OutputStream output = new FileOutputStream(destination);

		try {
			pipe(input, output);
		} finally {
			output.close();
		}
	}

	private static void pipe(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8192];
		int read;

		while ((read = input.read(buffer)) != -1) {
			output.write(buffer, 0, read);
		}
	}

	/**
	 * Closes the stream if there is one; a failure to close it is ignored.
	 */
	public static void closeQuietly(InputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (IOException ignored) {
			}
		}
	}

	public static String readFile(File file) throws IOException {
		return readStream(new FileInputStream(file));
	}

	/**
	 * Reads the whole stream, then closes it.
	 */
	public static String readStream(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		try {
			pipe(input, output);
		} finally {
			input.close();
		}

		return output.toString("UTF-8");
	}

}
