/*
 * Turns the interval byte totals in a TrafficInfo into wifi and mobile power figures. The
 * constructor reads the active wifi and radio power from the device power profile once and reduces
 * each to a per-unit factor. calculatePower then multiplies the TrafficInfo's wifiTotal and
 * mobileTotal by these factors. It should therefore run after TrafficInfo.merge has set those
 * totals.
 */
package com.baidu.xray.agent.battery;

import android.content.Context;

import com.baidu.xray.agent.util.Logger;

/**
 * @Description TrafficPowerCalculator
 */
public class TrafficPowerCalculator extends PowerCalculator {
    /**
     * Read once from the power profile and fixed for the calculator's lifetime.
     */
    private final double wifiActivePower;
    private final double radioActivePower;
    private double wifiPowerAv = 0;
    private double radioPowerAv = 0;

    /**
     * 构造函数
     *
     * @param context
     *            上下文
     */
    public TrafficPowerCalculator(Context context) {

        wifiActivePower = BatteryUtils.getWifiOrRadioPowerFromPowerProfile(
                context, "wifi", "wifi.active");

        radioActivePower = BatteryUtils.getWifiOrRadioPowerFromPowerProfile(
                context, "radio", "radio.active");
        wifiPowerAv = calculateWifiPowerAv();
        radioPowerAv = calculateRadioPowerAv();
        Logger.d(TAG, "calculateApp : " + "mRxCurrentMa : "
                + wifiActivePower);
        Logger.d(TAG, "calculateApp : " + "mPowerRadioOn : "
                + radioActivePower);
        Logger.d(TAG, "calculateApp : " + "mWifiPowerAv : "
                + wifiPowerAv);
        Logger.d(TAG, "calculateApp : " + "mRadioPowerAv : "
                + radioPowerAv);
    }

    /** 计算wifi功耗 */
    private double calculateWifiPowerAv() {
        // Divides the profile value by 3600 and by a fixed constant; radio uses its own constant.
        double powerAvg = wifiActivePower / 3600d / 61.03515625;
        return powerAvg;
    }

    /** 计算radio功耗 */
    private double calculateRadioPowerAv() {
        double powerAvg = radioActivePower / 3600d / 12.20703125;
        return powerAvg;
    }

    /**
     * @param batteryInfo
     *            batteryInfo
     */
    @Override
    public void calculatePower(BatteryInfo batteryInfo) {
        TrafficInfo trafficInfo = batteryInfo.getTrafficInfo();
        // The byte total times the factor is divided by 2048. For example, 4096 wifi bytes give 2
        // × wifiPowerAv.
        trafficInfo.setWifiPower(trafficInfo.getWifiTotal() * wifiPowerAv / (1024 * 2));
        trafficInfo.setMobilePower(trafficInfo.getMobileTotal()
                * radioPowerAv / (1024 * 2));

        Logger.d(TAG, "TrafficPowerCalculator : "
                + BatteryUtils.formatPower(trafficInfo.getTotalPower()));
    }

}
