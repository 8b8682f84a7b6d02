package com.baidu.xray.agent.collector;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.util.Logger;

/**
 * Application facts. init keeps the application context, which the other collectors read too.
 */
public class AppInfo {
    static Context context;
    private static String packageName = "";
    private static String versionName = "";

    public static void init(Context ctx) {
        // Keeps the application context, which outlives any activity; ctx itself serves when there
        // is none.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        packageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // Without a version name in the package the default "" stays.
            if (info.versionName != null) {
                versionName = info.versionName;
            }
        } catch (Exception e) {
            // On failure packageName is still set and versionName stays "".
            Logger.error("AppInfo init error!", e);
        }
    }

    /**
     * The version name set through XraySDK.setAppVersionName wins over the package's own.
     */
    public static String getVersionName() {
        String configured = XraySDK.getAgentConfig().getAppVersionName();
        return TextUtils.isEmpty(configured) ? versionName : configured;
    }

    public static String getPackageName() {
        return packageName;
    }

    /**
     * The SIM operator code (MCC+MNC, e.g. 46000) as a number, or 0 when there is none.
     */
    public static int getCarrier() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm == null ? null : tm.getSimOperator();
            // "46000" parses to 46000; a null context before init, a non-numeric code or an
            // overflow all end in the catch and give 0.
            return TextUtils.isEmpty(operator) ? 0 : Integer.parseInt(operator);
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getSdkSource() {
        return "android";
    }

    /**
     * The channel set through XraySDK.setChannel.
     */
    public static String getChannel() {
        return XraySDK.getAgentConfig().getCrabConfig().getChannel();
    }
}
