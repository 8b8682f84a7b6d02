/*
 * Gathers device, OS, locale, app and SDK details once per process into a single instance and
 * sends them as a 20-slot positional array; it has no log form. A holder class builds the instance
 * lazily the first time getInstance runs. It reads the collectors and the SDK's agent config at
 * that moment, so values such as network type are snapshots from that time. init only forces that
 * first build so later calls find it ready.
 */
package com.baidu.xray.agent.trace;

import android.content.Context;
import android.os.Build;

import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.collector.AppInfo;
import com.baidu.xray.agent.collector.DeviceIds;
import com.baidu.xray.agent.collector.MemoryInfo;
import com.baidu.xray.agent.collector.NetworkInfo;
import com.baidu.xray.agent.collector.ScreenInfo;
import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.util.UrlUtils;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;

public class DeviceInfo implements Record {
    private String  tid;
    private String  appId;
    private String  model;
    private String  brand;
    /**
     * The constructor overwrites this default; the shared instance passes 2.
     */
    private int     platform = 2;
    private String  osVersion;
    private String  osApiLevel;
    private String  country;
    private String  language;
    private long    memory;
    private int     screenInfo;
    private long    startTime;
    private String  networkType;
    private int     carrier;
    private String  sdkSource;
    private String  channel;
    private String  deviceId;
    private String  cpuAbi;
    private String  sdkVersion;
    private String  cuid;
    /**
     * Kept for the device data; it has no slot in the array.
     */
    private static String userId = "";

    /**
     * Plain field-by-field assignment in the same order as the array slots; it reads nothing of
     * its own.
     */
    public DeviceInfo(String tid,
                      String appId,
                      String model,
                      String brand,
                      int platform,
                      String osVersion,
                      String osApiLevel,
                      String country,
                      String language,
                      long memory,
                      int screenInfo,
                      long startTime,
                      String networkType,
                      int carrier,
                      String sdkSource,
                      String channel,
                      String deviceId,
                      String cpuAbi,
                      String sdkVersion,
                      String cuid) {
        this.tid = tid;
        this.appId = appId;
        this.model = model;
        this.brand = brand;
        this.platform = platform;
        this.osVersion = osVersion;
        this.osApiLevel = osApiLevel;
        this.country = country;
        this.language = language;
        this.memory = memory;
        this.screenInfo = screenInfo;
        this.startTime = startTime;
        this.networkType = networkType;
        this.carrier = carrier;
        this.sdkSource = sdkSource;
        this.channel = channel;
        this.deviceId = deviceId;
        this.cpuAbi = cpuAbi;
        this.sdkVersion = sdkVersion;
        this.cuid = cuid;
    }

    /**
     * The JVM initialises this class once, on first access and under its own lock, so concurrent
     * first calls to getInstance get the same instance.
     */
    private static class InstanceHolder {
        /**
         * Static initialisers run in textual order, so this must stay above tid; moved below it,
         * deviceId would still be null when tid is computed.
         */
        private static String deviceId = DeviceIds.getDeviceId();
        /**
         * Hash of the device id, the current time and a random UUID, so a new tid is made in every
         * process even on the same device.
         */
        private static String tid = UrlUtils.md5String(deviceId + System.currentTimeMillis() + UUID.randomUUID().toString());

        /**
         * If any call here throws, the holder's initialisation fails. The first getInstance then
         * gets an ExceptionInInitializerError and every later one a NoClassDefFoundError, with no
         * retry.
         */
        private static final DeviceInfo instance = new DeviceInfo(tid,
                                                                  XraySDK.getAgentConfig().getToken(),
                                                                  Build.MODEL,
                                                                  Build.BRAND,
                                                                  2,
                                                                  Build.VERSION.RELEASE,
                                                                  Build.VERSION.SDK_INT + "",
                                                                  Locale.getDefault().getCountry(),
                                                                  Locale.getDefault().getLanguage(),
                                                                  MemoryInfo.getTotalMemory(),
                                                                  ScreenInfo.getScreenInfo(),
                                                                  XraySDK.getAgentConfig().getStartTime(),
                                                                  NetworkInfo.getNetworkType(),
                                                                  AppInfo.getCarrier(),
                                                                  AppInfo.getSdkSource(),
                                                                  AppInfo.getChannel(),
                                                                  deviceId,
                                                                  Build.CPU_ABI,
                                                                  XraySDK.SDK_VERSION,
                                                                  XraySDK.getAgentConfig().getCuid());
    }

    /**
     * Builds the instance once the collectors it reads are initialised.
     */
    public static void init(Context context) {
        // Only forces getInstance to run, so construction cost and any failure happen at this call
        // rather than at first use.
        getInstance();
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static DeviceInfo getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public JSONArray toJsonArray() {
        // Twenty slots in constructor order, from tid to cuid; each call also logs the array at
        // debug level.
        JSONArray jsonArray = new JSONArray();

        jsonArray.put(this.tid);
        jsonArray.put(this.appId);
        jsonArray.put(this.model);
        jsonArray.put(this.brand);
        jsonArray.put(this.platform);
        jsonArray.put(this.osVersion);
        jsonArray.put(this.osApiLevel);
        jsonArray.put(this.country);
        jsonArray.put(this.language);
        jsonArray.put(this.memory);
        jsonArray.put(this.screenInfo);
        jsonArray.put(this.startTime);
        jsonArray.put(this.networkType);
        jsonArray.put(this.carrier);
        jsonArray.put(this.sdkSource);
        jsonArray.put(this.channel);
        jsonArray.put(this.deviceId);
        jsonArray.put(this.cpuAbi);
        jsonArray.put(this.sdkVersion);
        jsonArray.put(this.cuid);

        Logger.d("Base Info = " + jsonArray.toString());

        return jsonArray;
    }

    @Override
    public String toLogString() {
        return null;
    }

    /**
     * Same value for the life of the process, since the instance is built once.
     */
    public String getTid() {
        return tid;
    }

}
