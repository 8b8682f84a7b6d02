package com.baidu.xray.agent.battery;

/**
 * CPU time of the app's processes, in ms per core, and the power worked out from it.
 */
public class AppCpuUsage {

    /** Clock ticks per second of /proc/pid/stat times (USER_HZ). */
    private static final int USER_HZ = 100;

    private long[] cpuTimes = new long[BatteryUtils.cpuCount];

    private double totalPower = 0.0;

    /**
     * @param name process or package name
     * @param time {CPU time in jiffies, last CPU index}, as readProcCpuTime gives it
     */
    public void addUsage(String name, long[] time) {
        // Multiplying first keeps whole jiffies: 250 jiffies give 250 * 1000 / 100 = 2500 ms,
        // added to the slot of core time[1].
        cpuTimes[(int) time[1]] += time[0] * 1000 / USER_HZ;
    }

    public long[] getCpuTimes() {
        return cpuTimes;
    }

    public void addPower(double power) {
        totalPower += power;
    }

    public Double getTotalPower() {
        return totalPower;
    }
}
