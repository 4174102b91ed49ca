/*
 * Reads connection state through Android system services and returns null or false when a service
 * or its data is unavailable, instead of throwing.
 */
package com.garbevia.bestring.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Network helpers: the Wi-Fi MAC address that identifies the tablet to the server, and whether any
 * network is connected.
 */
public class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Returns the MAC address of the Wi-Fi interface, or null when there is no Wi-Fi service or
     * connection information. Since API 23 Android reports the constant 02:00:00:00:00:00 here.
     */
    @SuppressWarnings("deprecation")
    public static String getMacAddress(Context context) {
        // The application context is used so the WifiManager is not tied to a short-lived activity
        // context.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        // getConnectionInfo is deprecated, which is why the method suppresses deprecation
        // warnings.
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            return null;
        }
        return info.getMacAddress();
    }

    /**
     * True when the active network is connected.
     */
    @SuppressWarnings("deprecation")
    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and isConnected is still
        // false while a network is connecting.
        return info != null && info.isConnected();
    }
}
