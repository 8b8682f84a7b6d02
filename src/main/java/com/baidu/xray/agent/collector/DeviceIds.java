/*
 * Picks a device identifier and, where allowed, the IMEI once in init, and keeps them in static
 * fields that the getters return. Before init both getters give the empty string.
 */
package com.baidu.xray.agent.collector;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.xray.agent.util.PrefsUtil;
import com.baidu.xray.agent.util.UrlUtils;

import java.util.UUID;

/**
 * Device identifiers: ANDROID_ID, else a UUID kept in prefs; the IMEI only where it may be read.
 */
public class DeviceIds {
    private static String deviceId = "";
    private static String imei = "";

    public static void init(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID may come back null or empty. In that case a UUID is made once and stored in
        // the prefs "xray_device", so later starts reuse the same value.
        if (TextUtils.isEmpty(androidId)) {
            SharedPreferences sp = PrefsUtil.getPreferences(context, "xray_device");
            androidId = sp.getString("device_id", null);
            if (androidId == null) {
                androidId = UUID.randomUUID().toString();
                sp.edit().putString("device_id", androidId).apply();
            }
        }
        deviceId = androidId;
        // The IMEI is read only below API level 29 and with READ_PHONE_STATE granted. Otherwise
        // imei keeps its earlier value, which is "" on the first call.
        if (Build.VERSION.SDK_INT < 29
                && UrlUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String id = tm.getDeviceId();
                imei = id == null ? "" : id;
            } catch (Exception e) {
                imei = "";
            }
        }
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getImei() {
        return imei;
    }
}
