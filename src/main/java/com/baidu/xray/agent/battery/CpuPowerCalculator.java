/*
 * Turns a BatteryInfo's per-core CPU times into power, weighting each core's time by its frequency
 * time ratios and base powers from BatteryUtils.getCpuInfos and adding every term to the CPU usage
 * total.
 */
package com.baidu.xray.agent.battery;

import android.content.Context;

import com.baidu.xray.agent.util.Logger;

import java.util.ArrayList;

/**
 * CPU功率计算类.
 */
public class CpuPowerCalculator extends PowerCalculator {

    private Context mContext;

    public CpuPowerCalculator(Context context) {
        mContext = context;
    }

    @Override
    public void calculatePower(BatteryInfo batteryInfo) {
        ArrayList<CpuStaticsInfo> cpuInfoList = BatteryUtils.getCpuInfos(mContext);

        // Runs only when there is a CPU usage and at least one core's statistics.
        if(batteryInfo.getCpuUsage()!=null && cpuInfoList!=null && cpuInfoList.size()>0){
            long[] cpuTimeList=batteryInfo.getCpuUsage().getCpuTimes();

            // Cores are paired by position, stopping at the shorter of the time array and the
            // statistics list.
            for(int i=0;(i<cpuTimeList.length && i<cpuInfoList.size());i++){
                ArrayList<Double> coreBasePowers=cpuInfoList.get(i).getCpuFreqBasePowers();
                ArrayList<Double> coreTimeRatios=cpuInfoList.get(i).getCpuTimeRatios();

                Logger.d("CpuPowerCalculator","CpuPowerCalculator : cpuIndexTime"+i+" : "+cpuTimeList[i]);

                for(int j=0;j<coreTimeRatios.size();j++){
                    double freqPower=0.0;

                    Logger.d("CpuPowerCalculator","CpuPowerCalculator : cpuFreqTimeRatioList.get"+j+" : "+coreTimeRatios.get(j));
                    Logger.d("CpuPowerCalculator","CpuPowerCalculator : cpuFreqBasePowerList.get"+j+" : "+coreBasePowers.get(j));

                    // For example, 3,600,000 time units at ratio 0.5 and base power 100 add
                    // 3,600,000 × 0.5 × 100 / 3,600,000 = 50.
                    freqPower=cpuTimeList[i]*coreTimeRatios.get(j)*coreBasePowers.get(j)/(1000*60*60);

                    batteryInfo.getCpuUsage().addPower(freqPower);
                }
            }
        }

        if(batteryInfo.getCpuUsage()!=null){
            Logger.d("CpuPowerCalculator","CpuPowerCalculator : "
                +BatteryUtils.formatPower(batteryInfo.getCpuUsage().getTotalPower()));
        }
    }
}
