/*
 * Gives the stats records the device's IPv4 address and a short name for the active network kind.
 * getIPAddress goes through the shared instance, while getCurrentNetworkType is static and needs
 * only a Context.
 */
package com.soltedor.mystat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's address and network kind for the stats records.
 */
class NetTools {

    private static final NetTools INSTANCE = new NetTools();

    static NetTools getInstance() {
        return INSTANCE;
    }

    /** The first non-loopback IPv4 address of the device, or "" without one. */
    String getIPAddress(Context context) {
        try {
            // Interfaces are scanned in the order the system lists them, and the first match is
            // returned. With several interfaces up, that order decides the result.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // IPv6 addresses are skipped.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces is printed and treated as having no address.
            e.printStackTrace();
        }
        return "";
    }

    /** "wifi", "mobile", another connected kind in lower case, or "none" when offline. */
    static String getCurrentNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing manager, no active network, or a network that is not connected all give
        // "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                // Locale.US keeps the lower-casing the same on every device locale, e.g.
                // "ETHERNET" becomes "ethernet".
                return info.getTypeName().toLowerCase(java.util.Locale.US);
        }
    }
}
