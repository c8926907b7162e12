package com.google.android.gms.cast;

/**
 * Stand-in for Play services' ApplicationMetadata (a Chromecast is a device that can't be had
 * here): only the type handed to onApplicationConnected.
 */
public class ApplicationMetadata {
}
