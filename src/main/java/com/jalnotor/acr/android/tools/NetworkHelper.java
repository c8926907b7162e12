package com.jalnotor.acr.android.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

/**
 * Static network state helpers.
 */
public abstract class NetworkHelper {

	// ==========================================================================
	// Methods
	// ==========================================================================

	/**
	 * True when a network connection is up.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();

		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * The device's IPv4 address on the Wi-Fi network, dotted, e.g. "192.168.1.12". "0.0.0.0" when
	 * not on Wi-Fi.
	 */
	public static String getCurrentAddressOnWifi(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The int holds the address's first byte in its lowest bits.
		int ip = wifiManager.getConnectionInfo().getIpAddress();

		return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
	}

}
