package com.baidu.xray.agent.battery;

/**
 * One battery sample: the app's CPU time and traffic since the last sample, handed to each
 * PowerCalculator.
 */
public class BatteryInfo {

    private AppCpuUsage cpuUsage;

    private TrafficInfo trafficInfo;

    /**
     * Keeps the references as given, so changes made through this sample show in the caller's own
     * objects.
     */
    public BatteryInfo(AppCpuUsage cpuUsage, TrafficInfo trafficInfo) {
        this.cpuUsage = cpuUsage;
        this.trafficInfo = trafficInfo;
    }

    public AppCpuUsage getCpuUsage() {
        return cpuUsage;
    }

    public TrafficInfo getTrafficInfo() {
        return trafficInfo;
    }
}
