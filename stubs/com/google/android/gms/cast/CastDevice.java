package com.google.android.gms.cast;

/**
 * Stand-in for Play services' CastDevice (a Chromecast is a device that can't be had here): only
 * the type that Cast callbacks name.
 */
public class CastDevice {
}
