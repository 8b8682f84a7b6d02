/*
 * Gathers per-core CPU statistics, per-app CPU time and network traffic from Linux proc and sysfs
 * files, and keeps snapshots as JSON strings in shared preferences. getCpuInfos is the main path.
 * It first tries the saved per-core snapshot through parseCpuInfos. Only when that yields nothing
 * does it call buildCpuInfo for each core, which reads time_in_state, turns the times into ratios
 * and asks the hidden PowerProfile class, through reflection, for one base power per frequency
 * level. basePowerCache and cpuCount are static state shared by every caller, and cpuCount is
 * fixed once in the static initializer. Failures are logged and turned into zeros or empty results
 * rather than thrown.
 */
package com.baidu.xray.agent.battery;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Build;
import android.util.SparseArray;

import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.util.PrefsUtil;
import com.baidu.xray.agent.util.UrlUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BatteryUtils {

    private static final String TAG = "BatteryUtils";

    /**
     * Number of cores, set once at class load; it sizes the build loop in getCpuInfos and bounds
     * the CPU index read from /proc/<pid>/stat.
     */
    public static int cpuCount;

    /**
     * Per-core base powers keyed by core index, kept for the process lifetime so a rebuild can
     * skip the reflective PowerProfile lookups when a core's frequency count is unchanged.
     */
    private static SparseArray<ArrayList<Double>> basePowerCache = null;

    static {
        // From API 17 the runtime count is used; older devices fall back to counting cpuN
        // directories in sysfs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cpuCount = Runtime.getRuntime().availableProcessors();
        } else {
            cpuCount = countCpuCores();
        }

        basePowerCache = new SparseArray<ArrayList<Double>>();
    }

    /**
     * Counts entries under /sys/devices/system/cpu whose names are "cpu" followed by digits, so
     * cpu0 to cpu7 gives 8 while cpufreq or cpuidle are skipped. If the directory can't be listed,
     * listFiles yields null, the resulting exception is swallowed and the count stays 1.
     */
    private static int countCpuCores() {

        int cores = 1;
        try {

            class CpuDirFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    return Pattern.matches("cpu[0-9]+", pathname.getName());
                }
            }

            cores = new File("/sys/devices/system/cpu/").listFiles(new CpuDirFilter()).length;
        } catch (Exception e) {
            /* ignore */
        }

        return cores;
    }

    private static final String DEVICE_POWER_PROFILE = "com.android.internal.os.PowerProfile";
    private static final String DEVICE_AVERAGE_POWER = "getAveragePower";
    private static final String TIME_IN_STATE_FILE_NAME = "/sys/devices/system/cpu/cpu%d/cpufreq/stats/time_in_state";
    private static final String PREF_NAME_CPU_INFO = "qapm_share_pref_cpuinfo_file";

    private static final String PREF_KEY_CPU_INFO = "qapm_share_pref_cpuinfo_key";

    /**
     * Written asynchronously through apply; this JSON is what parseCpuInfos reads back on the next
     * getCpuInfos call.
     */
    private static void saveCpuInfo(Context context, String cpuInfo) {
        PrefsUtil.getPreferences(
                context,
              PREF_NAME_CPU_INFO).edit().putString(PREF_KEY_CPU_INFO, cpuInfo).apply();
    }

    //CPU使用信息
    private static final String PREF_NAME_CPU_USAGE_INFO="qapm_share_pref_appcpuusageinfo_file";
    private static final String PREF_KEY_CPU_USAGE_INFO="qapm_share_pref_appcpuusageinfo_key";

    public static void saveAppCpuUsageInfo(Context context, String cpuInfo) {
        PrefsUtil.getPreferences(
                context,
                PREF_NAME_CPU_USAGE_INFO).edit().putString(PREF_KEY_CPU_USAGE_INFO, cpuInfo).apply();
    }

    /**
     * Collects CPU time for every running process whose uid matches. A process with no package
     * list is recorded under its process name; otherwise only entries equal to packageName are
     * added, so a shared-uid process listing other packages contributes nothing. Any error is
     * logged and the usage gathered so far is returned.
     */
    public static AppCpuUsage getAppCpuUsage(Context context,String packageName,int uid) {
        AppCpuUsage appCpuUsage=new AppCpuUsage();
        try {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = UrlUtils.getRunningProcesses(context);
            if (runningAppProcessInfoList != null) {
                for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcessInfoList) {
                    if (runningAppProcessInfo != null && runningAppProcessInfo.uid == uid) {
                        // Read before the package check, so the stat file is parsed even for
                        // processes that end up unused; element 0 is total jiffies and element 1
                        // the last CPU index.
                        long[] procCpuTime=readProcCpuTime( runningAppProcessInfo.pid);
                        String[] pkgNames = runningAppProcessInfo.pkgList;
                        if (pkgNames == null) {
                            Logger.d(TAG,"pkgNames == null processName:" + runningAppProcessInfo.processName);
                            Logger.d(TAG,"pkgNames == null time:" + procCpuTime[0]);
                            appCpuUsage.addUsage(runningAppProcessInfo.processName,procCpuTime);
                            continue;
                        }
                        for (String pkgName : pkgNames) {
                            Logger.d(TAG,"pkgNames != null pkgName:" + pkgName);
                            Logger.d(TAG,"pkgNames != null time:" + procCpuTime[0]+ ";cpu:" +procCpuTime[1]);
                            if (pkgName.equals(packageName)) {
                                appCpuUsage.addUsage(pkgName,procCpuTime);
                            }
                        }
                    }
                }
            }

        } catch (Throwable e) {
            Logger.e(TAG, e.toString());
        }
        return appCpuUsage;
    }

    public static String getAppCpuUsageInfo(Context context) {
        // Returns an empty string when nothing has been saved yet.
        return PrefsUtil.getPreferences(context, PREF_NAME_CPU_USAGE_INFO).getString(PREF_KEY_CPU_USAGE_INFO, "");
    }

    //app流量信息
    private static final String PREF_NAME_APP_TRAFFIC_INFO="qapm_share_pref_apptrafficinfo_file";
    private static final String PREF_KEY_APP_TRAFFIC_INFO="qapm_share_pref_apptrafficinfo_key";

    public static void saveAppTrafficInfo(Context context, String trafficInfo) {
        PrefsUtil.getPreferences(context, PREF_NAME_APP_TRAFFIC_INFO).edit().putString(PREF_KEY_APP_TRAFFIC_INFO, trafficInfo).apply();
    }

    public static String getAppTrafficInfo(Context context) {
        // Returns an empty string when nothing has been saved yet.
        return PrefsUtil.getPreferences(context, PREF_NAME_APP_TRAFFIC_INFO).getString(PREF_KEY_APP_TRAFFIC_INFO, "");
    }


    /**
     * CPU相关定义.
     */
    private static final String POWER_CPU_ACTIVE = "cpu.active";
    private static final String POWER_CPU_CLUSTER_ACTIVE_PREFIX = "cpu.active.cluster";


    /**
     * Builds statistics for one core from its time_in_state file, where each line is a frequency
     * followed by the time spent at it. Reading stops at the first line with fewer than two fields
     * or at the first parse error, keeping the pairs read so far; a missing file leaves both lists
     * empty.
     */
    private static CpuStaticsInfo buildCpuInfo(Context context,int cpuIndex){

        CpuStaticsInfo cpuStaticsInfo=new CpuStaticsInfo(cpuIndex);
        ArrayList<Integer> cpuFreqList = new ArrayList<Integer>();
        ArrayList<Long> cpuTimeList = new ArrayList<Long>();
        ArrayList<Double> cpuFreqTimeRatioList=new ArrayList<Double>();
        BufferedReader cpuReader = null;
        try {
            String cpuFreqFileName = String.format(Locale.ENGLISH, TIME_IN_STATE_FILE_NAME, cpuIndex);
            cpuReader = new BufferedReader(new FileReader(cpuFreqFileName), 128);

            String line = cpuReader.readLine();
            while (line != null) {
                String[] freqTime = line.split(" ");
                if (freqTime.length < 2) {
                    break;
                }
                // 将主频添加进行
                cpuFreqList.add(Integer.valueOf(freqTime[0]));
                // 将主频对应的时间添加进来
                cpuTimeList.add(Long.parseLong(freqTime[1]));
                line = cpuReader.readLine();
            }
            cpuReader.close();

        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        } finally {
            if (cpuReader != null) {
                try {
                    cpuReader.close();
                } catch (IOException e) {
                    Logger.e(TAG, e.getMessage());
                }
            }
        }

        // 计算出不同频率的时间比例
        long totalTime = 0;
        // For example, times 300 and 100 give a total of 400 and ratios 0.75 and 0.25; an empty
        // file adds no ratios at all.
        for (int i = 0; i < cpuTimeList.size(); i++) {
            totalTime += cpuTimeList.get(i);
        }
        for (int i = 0; i < cpuTimeList.size(); i++) {
            double percent = cpuTimeList.get(i) * 1.0 / totalTime;
            cpuFreqTimeRatioList.add(percent);
        }

        cpuStaticsInfo.setCpuFreqs(cpuFreqList);
        cpuStaticsInfo.setCpuTimeRatios(cpuFreqTimeRatioList);

        ArrayList<Double> basePowers=new ArrayList<Double>();
        // A cached list is reused only when its length equals this core's frequency count;
        // otherwise the powers are queried again. Either way the result is written back to the
        // cache below.
        if(basePowerCache!=null && basePowerCache.size()>cpuIndex) {
            basePowers=basePowerCache.get(cpuIndex);
            if(basePowers.size()!=cpuFreqList.size()){
                basePowers=calculateFreqPowers(context,cpuIndex,cpuFreqList);
            }
        }else{
            basePowers=calculateFreqPowers(context,cpuIndex,cpuFreqList);
        }
        cpuStaticsInfo.setCpuFreqBasePowers(basePowers);
        basePowerCache.put(cpuIndex,basePowers);
        return cpuStaticsInfo;
    }

    /**
     * The type argument only labels the log line; the result is the PowerProfile average power for
     * key, or 0.0 when the lookup fails.
     */
    public static Double getWifiOrRadioPowerFromPowerProfile(Context context, String type, String key) {
        Double power = 0.0;
        try {
            power = getPowerFromProfile(context, key);
            Logger.d(TAG, "getWifiOrRadioPowerFromPowerProfile / " + type + " / " + power);
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
        return power;
    }

    public static void startBatteryService(Context context) {
        Intent intent = new Intent(context, QapmBatteryService.class);
        context.startService(intent);
    }

    /**
     * 安全处理Long类型变量的转换，解析失败时返回0.
     */
    public static long parseLongSafe(String s) {
        long ret = 0;
        try {
            // Long.parseLong also rejects null with NumberFormatException, so a null string yields
            // 0 as well.
            ret = Long.parseLong(s);

        } catch (NumberFormatException e) {
            Logger.e(TAG, e.getMessage());
        }

        return ret;
    }

    /**
     * 按数值大小选择小数位数来格式化功率值.
     */
    public static String formatPower(double power) {
        String result;
        if (power == 0.0) {
            result = "0";
        } else {
            // Decimals grow as the value shrinks, keeping about three significant digits: 0.05
            // falls under 0.1 and prints "0.0500", 12.34 falls under 100 and prints "12.3", and
            // 250 prints "250".
            String format = power < 1e-05 ? "%.8f"
                    : power < 0.0001 ? "%.7f"
                    : power < 0.001 ? "%.6f"
                    : power < 0.01 ? "%.5f"
                    : power < 0.1 ? "%.4f"
                    : power < 1.0 ? "%.3f"
                    : power < 10.0 ? "%.2f"
                    : power < 100.0 ? "%.1f" : "%.0f";
            result = String.format(Locale.ENGLISH, format, power);
        }
        return result;
    }

    /**
     * Calls the one-argument getAveragePower(String) form; any reflection failure is logged and
     * 0.0 is returned.
     */
    private static double getPowerFromProfile(Context context, String key) {
        double power = 0.0;
        try {
            Class[] argClass = new Class[]{String.class};
            Object[] argObject = new Object[]{key};
            power = invokePowerProfile(
                    context,
                    DEVICE_AVERAGE_POWER,
                    Double.class,
                    argClass,
                    argObject);
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
        return power;
    }


    /**
     * Calls the getAveragePower(String, int) form, where level is a position in a frequency list;
     * failures give 0.0, so callers still get one value per level.
     */
    private static double getCpuFreqPower(Context context, String key, int level) {
        double power = 0.0;
        try {
            Class[] argClass = new Class[]{String.class, int.class};
            Object[] argObject = new Object[]{key, level};
            power = invokePowerProfile(
                    context,
                    DEVICE_AVERAGE_POWER,
                    Double.class,
                    argClass,
                    argObject);
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
        return power;
    }

    /**
     * Loads PowerProfile by name, constructs it with the given Context and invokes the named
     * public method with the matching parameter types, casting the boxed result to returnType. A
     * new instance is created on every call, and every reflection exception propagates to the
     * caller.
     */
    private static <T> T invokePowerProfile(
            Context context,
            String methodName,
            Class<T> returnType,
            Class[] argClass,
            Object[] argObject)
            throws ClassNotFoundException,
            IllegalAccessException,
            InstantiationException,
            NoSuchMethodException,
            InvocationTargetException {

        Class powerProfileClass = Class.forName(DEVICE_POWER_PROFILE);
        Constructor powerProfileConstructor = powerProfileClass.getConstructor(Context.class);
        Object powerProfile = powerProfileConstructor.newInstance(context);
        Method powerMethod;
        powerMethod = Class.forName(DEVICE_POWER_PROFILE).getMethod(methodName, argClass);
        return returnType.cast(powerMethod.invoke(powerProfile, argObject));
    }

    /**
     * Cached statistics in preferences are used first; only when they are missing or invalid is
     * every core read from sysfs and the result saved. Building for a core fills basePowerCache, so
     * sysfs reads happen once per stored snapshot.
     */
    public static ArrayList<CpuStaticsInfo> getCpuInfos(Context context) {

        ArrayList<CpuStaticsInfo> statistics = new ArrayList<CpuStaticsInfo>();

        String cpuInfoJson = getCpuInfoJson(context);
        // An empty saved string fails JSON parsing and gives an empty list, which triggers the
        // rebuild below.
        statistics = parseCpuInfos(cpuInfoJson);
        try {
            if (statistics.size() <= 0) {
                JSONObject cpuObject = new JSONObject();
                JSONArray cpuIndexes = new JSONArray();
                JSONObject[] perCpuObjects = new JSONObject[cpuCount];

                for (int i = 0; i < cpuCount; i++) {
                    CpuStaticsInfo cpuStaticsInfo = buildCpuInfo(context, i);
                    statistics.add(cpuStaticsInfo);

                    perCpuObjects[i] = cpuStaticsInfo.getJson();
                    // Each core's JSON is stored at its own index, so the array order matches core
                    // indexes 0 to cpuCount-1.
                    cpuIndexes.put(i, perCpuObjects[i]);
                }

                // If a JSONException stops the loop early, the cores built so far are still
                // returned but nothing is saved.
                cpuObject.put("cpuInfos", cpuIndexes);
                // 将信息保存起来
                saveCpuInfo(context, cpuObject.toString());
            }
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }
        return statistics;
    }

    /**
     * Returns one base power per frequency, in the same order. On API below 22 the key is
     * cpu.active; from 22 the key is cpu.active.cluster0, or cluster1 for cores with index 4 and
     * above. Values that fail to load are stored as 0.0.
     */
    private static ArrayList<Double> calculateFreqPowers(Context context,int cpuIndex,ArrayList<Integer> cpuFreqList) {
        ArrayList<Double> cpuFreqBasePowerList=new ArrayList<Double>();
        try {
            // 5.1以下的系统：cpu.active 5.1及以上的系统：cpu.active.cluster0 / cpu.active.cluster1
            boolean beforeLollipopMr1 = false;

            int cluster = 0;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                beforeLollipopMr1 = true;
            } else {
                // index大于等于4的核取cluster1的功率，其余取cluster0
                cluster = cpuIndex >= 4 ? 1 : 0;
            }
            try {


                // The i-th frequency from time_in_state is paired with PowerProfile level i. Both
                // keys are queried for the log before the chosen one is queried again, so each
                // frequency costs three reflective lookups.
                for (int i = 0; i < cpuFreqList.size(); i++) {
                    // 设置频率
                    Logger.i(TAG, "freq : " + cpuFreqList.get(i));
                    // 根据频率算出对应的功率
                    Logger.i(TAG, "freqpower : POWER_CPU_ACTIVE : "
                            + getCpuFreqPower(context, POWER_CPU_ACTIVE, i));
                    Logger.i(TAG, "freqpower : POWER_CPU_CLUSTER_ACTIVE_PREFIX + : "
                            + getCpuFreqPower(context, POWER_CPU_CLUSTER_ACTIVE_PREFIX + cluster, i));
                    // 不同的版本根据不同的属性取不同的值
                    if (beforeLollipopMr1) {
                        cpuFreqBasePowerList.add(getCpuFreqPower(context, POWER_CPU_ACTIVE, i));
                    } else {
                        cpuFreqBasePowerList.add(getCpuFreqPower(context, POWER_CPU_CLUSTER_ACTIVE_PREFIX + cluster, i));
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage());
            }

        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
        return cpuFreqBasePowerList;
    }

    private static String getCpuInfoJson(Context context) {
        // Returns an empty string when no snapshot is saved, which parseCpuInfos turns into an
        // empty list.
        return PrefsUtil.getPreferences(context, PREF_NAME_CPU_INFO).getString(PREF_KEY_CPU_INFO, "");
    }

    /**
     * Rebuilds per-core statistics from the saved JSON. The object must hold a "cpuInfos" array
     * whose entries carry cpu_index and three parallel arrays under exactly these keys. If any
     * core's arrays differ in length the whole result is discarded, while a JSONException instead
     * keeps the cores parsed before it.
     */
    private static ArrayList<CpuStaticsInfo> parseCpuInfos(String cpuStatics) {

        ArrayList<CpuStaticsInfo> statistics = new ArrayList<CpuStaticsInfo>();
        boolean hasError = false;
        try {
            if (cpuStatics != null) {
                JSONObject cpuInfoList = new JSONObject(cpuStatics);
                JSONArray cpuInfos = cpuInfoList.getJSONArray("cpuInfos");
                for (int i = 0; i < cpuInfos.length(); i++) {
                    JSONObject cpuInfo = cpuInfos.getJSONObject(i);
                    CpuStaticsInfo info = new CpuStaticsInfo();
                    ArrayList<Integer> freqs = new ArrayList<Integer>();
                    ArrayList<Double> freqRatios = new ArrayList<Double>();
                    ArrayList<Double> basePowers = new ArrayList<Double>();
                    info.setCpuIndex(cpuInfo.getInt("cpu_index"));

                    JSONArray freqArr = cpuInfo.getJSONArray("cpu_freps");
                    JSONArray basePowerArr = cpuInfo.getJSONArray("cpu_frep_base_powers");
                    JSONArray ratioArr = cpuInfo.getJSONArray("cpu_time_ratios");
                    // For example, three frequencies with only two ratios set hasError, and the
                    // list is cleared below even if earlier cores were valid.
                    if (freqArr.length() != basePowerArr.length()
                            || freqArr.length() != ratioArr.length()) {
                        hasError = true;
                        break;
                    }
                    for (int j = 0; j < freqArr.length(); j++) {
                        JSONObject freqObj = freqArr.getJSONObject(j);
                        JSONObject basePowerObj = basePowerArr.getJSONObject(j);
                        JSONObject ratioObj = ratioArr.getJSONObject(j);

                        freqs.add(freqObj.getInt("cpu_frep"));
                        freqRatios.add(ratioObj.getDouble("cpu_time_ratio"));
                        basePowers.add(basePowerObj.getDouble("cpu_frep_base_power"));
                    }
                    info.setCpuFreqs(freqs);
                    info.setCpuFreqBasePowers(basePowers);
                    info.setCpuTimeRatios(freqRatios);
                    statistics.add(info);

                }
            }
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }


        if (hasError) {
            statistics.clear();
        }

        return statistics;
    }

    /**
     * Scans /proc/net/xt_qtaguid/stats for lines whose field 3 equals uid and sorts their bytes
     * into foreground or background and wifi or mobile. Field 4 ending in "1" counts as
     * foreground, an interface name containing "wlan" as wifi, loopback "lo" is skipped and every
     * other interface counts as mobile. Field 5 is received bytes and field 7 sent bytes. If the
     * file is missing or a number fails to parse, the info filled so far is returned.
     */
    public static TrafficInfo readUidTraffic(int uid) {
        long rxForeWifiBytes = 0;
        long rxForeMobileBytes = 0;
        long rxBackWifiBytes = 0;
        long rxBackMobileBytes = 0;
        long txForeWifiBytes = 0;
        long txForeMobileBytes = 0;
        long txBackWifiBytes = 0;
        long txBackMobileBytes = 0;
        TrafficInfo trafficInfo = new TrafficInfo();

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader("/proc/net/xt_qtaguid/stats"), 128);
            Logger.i(TAG, "get traffic information");
            // 获取数据
            String line = null;
            String uidString = String.valueOf(uid);
            while ((line = reader.readLine()) != null) {
                // 匹配数据当前的uid
                String[] connectStr = line.split(" ");

                if (connectStr[3].equals(uidString)) {
                    if (connectStr[4].endsWith("1")) {
                        if (connectStr[1].contains("wlan")) {
                            // The value comes from this line alone; nothing here adds it to
                            // earlier lines of the same category.
                            rxForeWifiBytes = Long.parseLong(connectStr[5]);
                            trafficInfo.setForeWifiRx(rxForeWifiBytes);
                            txForeWifiBytes = Long.parseLong(connectStr[7]);
                            trafficInfo.setForeWifiTx(txForeWifiBytes);
                        } else {
                            if(connectStr[1].equals("lo")){
                                continue;
                            }
                            rxForeMobileBytes = Long.parseLong(connectStr[5]);
                            trafficInfo.setForeMobileRx(rxForeMobileBytes);
                            txForeMobileBytes = Long.parseLong(connectStr[7]);
                            trafficInfo.setForeMobileTx(txForeMobileBytes);
                        }
                    } else {
                        if (connectStr[1].contains("wlan")) {
                            rxBackWifiBytes = Long.parseLong(connectStr[5]);
                            trafficInfo.setBackWifiRx(rxBackWifiBytes);
                            txBackWifiBytes = Long.parseLong(connectStr[7]);
                            trafficInfo.setBackWifiTx(txBackWifiBytes);
                        } else {
                            if(connectStr[1].equals("lo")){
                                continue;
                            }
                            rxBackMobileBytes = Long.parseLong(connectStr[5]);
                            trafficInfo.setBackMobileRx(rxBackMobileBytes);
                            txBackMobileBytes = Long.parseLong(connectStr[7]);
                            trafficInfo.setBackMobileTx(txBackMobileBytes);
                        }
                    }
                }
            }
            Logger.d(TAG,"Traffic  rxForeUidBytes:" + (trafficInfo.getForeRxTotal()+trafficInfo.getBackRxTotal()));
            Logger.d(TAG,"Traffic  txForeUidBytes:" + (trafficInfo.getForeTxTotal()+trafficInfo.getBackTxTotal()));
            // The platform TrafficStats totals are only logged for comparison with the parsed sums
            // and don't change the result.
            Logger.d(TAG,"getUidRxBytes:" + TrafficStats.getUidRxBytes(uid));
            Logger.d(TAG,"getUidTxBytes:" + TrafficStats.getUidTxBytes(uid));
        } catch (FileNotFoundException e) {
            Logger.e(TAG, e.getMessage());
        } catch (NumberFormatException e) {
            Logger.e(TAG, e.getMessage());
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.e(TAG, e.getMessage());
                }
            }
        }

        return trafficInfo;
    }

    /**
     * Reads /proc/<pid>/stat whole and returns CPU jiffies and the last CPU index; both stay 0
     * when the file can't be read or has fewer than 17 fields.
     */
    private static long[] readProcCpuTime(int pid){
        long[] time=new long[2];

        String procStatFileName = "/proc/" + pid + "/stat";
        String procStatContent=null;
        FileInputStream inputStream = null;
        ByteArrayOutputStream isBos = null;
        try {
            inputStream = new FileInputStream(procStatFileName);
            byte[] bytes = new byte[1024];
            isBos = new ByteArrayOutputStream();
            int length=0;
            while ((length = inputStream.read(bytes)) != -1) {
                isBos.write(bytes, 0, length);
            }
            procStatContent = isBos.toString();
            Logger.i(TAG, " /proc/d/stat " + procStatContent);
        } catch (FileNotFoundException e) {
            Logger.e(TAG, e.getMessage());
        } catch (Throwable e) {
            Logger.e(TAG, e.getMessage());
            // Any read error other than a missing file returns both zeros at once; a missing file
            // leaves the content null, which the check below also turns into zeros.
            return time;
        } finally {
            try {
                if (null != isBos){
                    try {
                        isBos.close();
                    } catch (IOException e) {
                        Logger.e(TAG, e.getMessage());
                    }
                }
                if (null != inputStream){
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Logger.e(TAG, e.getMessage());
                    }
                }
            }catch (Throwable e){
                Logger.e(TAG, e.getMessage());
            }
        }
        if(procStatContent==null){
            return time;
        }
        try {

            // Fields are split on single spaces and indexed from 0, so fields 13 to 16 are the
            // four time counters and field 38 the processor.
            String[] procs = procStatContent.split(" ");
            if(procs.length<17){
                return time;
            }
            // utime、stime、cutime、cstime之和，单位为jiffies
            time[0] =parseLongSafe(procs[13])+parseLongSafe(procs[14])+parseLongSafe(procs[15])+parseLongSafe(procs[16]);
            // 进程最后运行所在的CPU编号，超出范围时记为0
            time[1]=parseLongSafe(procs[38]);
            // For example, with cpuCount 8 a value of 9 or -1 becomes 0, keeping the index inside
            // the core range.
            if(time[1]>cpuCount-1||time[1]<0){
                time[1]=0L;
            }
        } catch (Throwable e) {
            Logger.e(TAG, e.getMessage());
        }
        return time;
    }

}
