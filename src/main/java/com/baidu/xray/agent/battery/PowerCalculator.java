/*
 * Base type for calculators that write a power figure into a BatteryInfo.
 */
package com.baidu.xray.agent.battery;

/**
 * @Description 功耗计算基类
 */
public abstract class PowerCalculator {

    /** Log tag */
    public static final String TAG = PowerCalculator.class.getSimpleName();

    public abstract void calculatePower(BatteryInfo batteryInfo);
}
