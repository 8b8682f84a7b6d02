/*
 * Reports the device's connectivity through the ConnectivityManager kept by init. active() fetches
 * the active network, and both public methods build on it. Before init, or when the lookup throws,
 * active() yields null, which reads as not connected and "none".
 */
package com.baidu.xray.agent.collector;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

/**
 * Current connection: whether there is one and its kind ("wifi", "2g", "3g", "4g", "5g", "mobile"
 * or "none").
 */
public class NetworkInfo {
    private static ConnectivityManager connectivityManager;

    public static void init(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static android.net.NetworkInfo active() {
        try {
            return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isConnected() {
        android.net.NetworkInfo info = active();
        return info != null && info.isConnected();
    }

    public static String getNetworkType() {
        android.net.NetworkInfo info = active();
        // A network that exists but is not connected also counts as "none", just like a missing
        // one.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Wi-Fi is decided by the network type. Any other connected network falls through to the
        // subtype switch, so one with an unknown subtype (0) reports "mobile".
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            // NETWORK_TYPE_NR is the 5G subtype. Any subtype not listed here falls to "mobile".
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                return "mobile";
        }
    }
}
