/*
 * Reads the active network through ConnectivityManager to report connectivity and its type as
 * fixed strings, and formats Wi-Fi integer addresses.
 */
package com.cydalin.geo.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetUtils {
    private static NetworkInfo activeInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network, so both callers
        // report disconnected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    /** "network_wifi", "network_mobile", "network_other" or "network_none". */
    public static String getNetworkState(Context context) {
        NetworkInfo info = activeInfo(context);
        // A network that exists but is not connected also counts as none.
        if (info == null || !info.isConnected()) return "network_none";
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI: return "network_wifi";
            case ConnectivityManager.TYPE_MOBILE: return "network_mobile";
            default: return "network_other";
        }
    }

    /** An IPv4 address as WifiInfo gives it (lowest byte first) in dotted form. */
    public static String intIP2StringIP(int ip) {
        return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >>> 24);
    }
}
