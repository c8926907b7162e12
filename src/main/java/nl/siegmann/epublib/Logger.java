package nl.siegmann.epublib;

import android.util.Log;

// Routes every level to Log.d; the exception argument is not logged.
public class Logger {
    public void error(String message, Exception ex) {
        // Every message shares the "ACR" tag, whatever its level.
        Log.d("ACR", message);
    }

    public void error(String message) {
        Log.d("ACR", message);
    }

    public void debug(String message) {
        Log.d("ACR", message);
    }
}
