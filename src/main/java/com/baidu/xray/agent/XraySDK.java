/*
 * Public entry point of the monitoring agent: an object created by withApplicationToken,
 * configured through chained instance methods that return this, then started with
 * start(Application), alongside static methods callable at any time. All configuration goes into
 * one static AgentConfig2 and its CrabConfig or into AgentConfig's static fields, so every
 * instance and caller shares it. start stores the Application, files directory path and process
 * id, then initializes the collectors, the crash handler, the socket hook and the startup
 * recorder, and may trigger a record upload. Static methods needing the Application or the files
 * path depend on start having run first: uploadCrash and uploadException skip silently otherwise,
 * and the native crash setup only logs an error.
 */
package com.baidu.xray.agent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.baidu.xray.agent.collector.ActivityCollector;
import com.baidu.xray.agent.collector.AppInfo;
import com.baidu.xray.agent.collector.AppLifecycleTracker;
import com.baidu.xray.agent.collector.ClientInfo;
import com.baidu.xray.agent.collector.DeviceIds;
import com.baidu.xray.agent.trace.DeviceInfo;
import com.baidu.xray.agent.collector.MemoryInfo;
import com.baidu.xray.agent.collector.NetworkInfo;
import com.baidu.xray.agent.collector.TouchEventRecorder;
import com.baidu.xray.agent.collector.UrlRecorder;
import com.baidu.xray.agent.monitor.startup.StartupRecorder;
import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.crab.anr.AnrMonitor;
import com.baidu.xray.agent.crab.block.BlockCatchWatcher;
import com.baidu.xray.agent.crab.block.BlockMonitorHolder;
import com.baidu.xray.agent.crab.block.BlockThreshold;
import com.baidu.xray.agent.crab.CrabUtils;
import com.baidu.xray.agent.crab.crash.CrashHandlerHolder;
import com.baidu.xray.agent.crab.CrashReporter;
import com.baidu.xray.agent.crab.OnAnrCrashListener;
import com.baidu.xray.agent.crab.OnCrashExceedListener;
import com.baidu.xray.agent.crab.crash.NativeCrashHandler;
import com.baidu.xray.agent.harvest.AgentController;
import com.baidu.xray.agent.harvest.DataUploader;
import com.baidu.xray.agent.socket.SocketHook;
import com.baidu.xray.agent.trace.EventRecord;
import com.baidu.xray.agent.util.Logger;

import java.io.File;
import java.util.HashMap;

public class XraySDK {

    /**
     * Levels assigned to Logger.logLevel: setEnableLog picks LOG_DEBUG or LOG_CLOSE, while
     * setLogcatLevel stores any int unchecked.
     */
    public static final int LOG_DEBUG = 1;
    public static final int LOG_INFO = 2;
    public static final int LOG_WARN = 3;
    public static final int LOG_ERROR = 4;
    public static final int LOG_CLOSE = 5;
    public static final String SDK_VERSION = "4.1.4";
    public static String NDK_VERSION = "-1";
    /**
     * Set by start from getFilesDir; it stays null if start has not run or the directory is null,
     * and then the native crash setup refuses to start.
     */
    public static String FILE_PATH = null;
    /**
     * Process id captured in start; 0 before that.
     */
    public static int CURRENT_PID = 0;
    /**
     * Per-instance guard: a second object from withApplicationToken starts with false, so only
     * repeated start calls on the same object are caught.
     */
    private boolean isStarted = false;
    /**
     * Shared by the static API; null until start runs.
     */
    private static Application mApplication;
    private static String rewriterVersion = null;

    /**
     * Created once at class load; the constructor only replaces its token, so building several
     * XraySDK objects reconfigures the same state.
     */
    private static final AgentConfig2 agentConfiguration = new AgentConfig2();

    private XraySDK(String token) {
        agentConfiguration.setToken(token);
    }

    /**
     * Clears AgentConfig2's immediate-upload flag before notifying the lifecycle tracker and the
     * crash reporter.
     */
    public static void appLife() {
        agentConfiguration.setUploadImmediately(false);
        AppLifecycleTracker.onAppLife();
        CrashReporter.appLife();
    }

    public static void behaviorRecordEvent(MotionEvent ev, Activity activity) {
        TouchEventRecorder.dispatchTouchEvent(ev, activity);
    }


    /**
     * A null from peekInstance means enableBlockCatch never created the monitor, so there is
     * nothing to stop and only an error is logged.
     */
    public static void disableBlockCatch() {
        if (BlockMonitorHolder.peekInstance() != null) {
            BlockMonitorHolder.peekInstance().stop();
            BlockCatchWatcher.getInstance(mApplication).stop();
        } else {
            Logger.error("Block Monitor has never been enabled!");
        }
    }

    public static void dispatchTouchEvent(MotionEvent ev, Activity activity) {
        TouchEventRecorder.dispatchTouchEvent(ev, activity);
    }

    /**
     * The argument becomes the daily block upload limit, not BlockThreshold; e.g.
     * enableBlockCatch(5) stores a limit of 5. The limit is stored even when CrabUtils then
     * declines to start the monitors, while below API 16 nothing changes.
     */
    public static void enableBlockCatch(int thresHold) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setUploadLimitOfBlockInOneday(thresHold);
            if (CrabUtils.shouldStartBlockMonitor()) {
                Logger.debug("Block Monitor is enabled.");
                BlockMonitorHolder.getInstance(mApplication).start();
                BlockCatchWatcher.getInstance(mApplication).start();
            }
        } else {
            Logger.error("ERROR! BlockCatch only can be enabled when SDK_INT >= 16");
        }

    }

    public static void enableBlockCatch(int thresHold, boolean traceStackEnable) {
        // Stored before delegating, so the value is already in place when the monitors are
        // started.
        agentConfiguration.getCrabConfig().setTraceStackEnabled(traceStackEnable);
        enableBlockCatch(thresHold);
    }

    public static AgentConfig2 getAgentConfig() {
        return agentConfiguration;
    }

    public static String getRewriterVersion() {

        return rewriterVersion;
    }

    /**
     * The ANR flag is read only here, so closeAnrHandler or pauseAnrWatchThread must run before
     * start to keep AnrMonitor from being initialized during startup.
     */
    private void initCollector(Context context) {
        ActivityCollector.init(context);
        AppInfo.init(context);
        MemoryInfo.init(context);
        NetworkInfo.init(context);
        ClientInfo.init(context);
        DeviceIds.init(context);
        DeviceInfo.init(context);
        //根据配置决定是否打开ANR监控
        if (getAgentConfig().getCrabConfig().isAnrWatchEnabled()) {
            Logger.debug("Anr Monitor is enabled.");
            AnrMonitor.init(context);
        }
    }

    /**
     * Without FILE_PATH (start not yet run, or no files directory) only an error is logged and no
     * native handler is started.
     */
    private static void initUploadNative() {
        if (FILE_PATH == null) {
            Logger.error("Get AbsolutePath Fail,Native Crash disable");
        } else {
            Logger.debug("Native Crash Monitor is enabled.");

            NativeCrashHandler.getInstance(mApplication).start();

            CrashReporter.initNativeCrash(mApplication);
        }
    }

    /**
     * 记录用户自定义日志
     *
     * @param customLog 用户自定义日志
     */
    public static void insertCustomLog(String customLog) {

        // TextUtils.isEmpty covers both null and the empty string, so neither is cached.
        if (TextUtils.isEmpty(customLog)) {
            Logger.error("The event is empty! Nothing will be done!");
            return;
        }

        // Recording is off by default (see AgentConfig2's constructor) until a positive ANR period
        // or setLogRecordEnabled(true) enables it; until then entries are dropped with a warning.
        if (agentConfiguration.isLogRecordEnabled()) {
            // 构造自定义Log
            EventRecord eventRecord = new EventRecord(System.currentTimeMillis(), customLog);
            ApmDataCache.insertCache(eventRecord, "custom");
        } else {
            Logger.w(Logger.TAG, "Log Record is disabled !!");
        }


    }

    /**
     * Writes the process-wide AgentConfig flag, not AgentConfig2's collectUserBehavior.
     */
    public static void isCollectUserBehaviorLog(boolean collect) {
        AgentConfig.userBehaviorEnabled = collect;
    }

    /**
     * Both native variants set CrabConfig's sysCatched flag first and then share initUploadNative;
     * this one passes false.
     */
    public static void openNativeCrashHandler() {
        agentConfiguration.getCrabConfig().setSysCatched(false);
        initUploadNative();
    }

    public static void openNativeCrashHandlerWithSysCatched() {
        agentConfiguration.getCrabConfig().setSysCatched(true);
        initUploadNative();
    }

    /**
     * 暂停ANR监听线程
     */
    public static void pauseAnrWatchThread() {
        // Only clears the CrabConfig flag and leaves the thread object alone; resumeAnrWatchThread
        // checks this same flag to decide whether to start a new thread.
        agentConfiguration.getCrabConfig().setAnrWatchEnabled(false);
    }


    /**
     * 重启ANR监听线程
     *
     * @see #pauseAnrWatchThread()
     */
    public static void resumeAnrWatchThread() {
        // When a watch thread exists and the flag is off, the flag is set again and the watch
        // object runs on a fresh Thread, since a Thread is a Runnable. If no watch thread exists,
        // AnrMonitor.init runs instead without touching the flag, and any exception is caught and
        // logged.
        try {
            Thread watchThread = AnrMonitor.getWatchThread();
            if (watchThread != null) {
                if (!agentConfiguration.getCrabConfig().isAnrWatchEnabled()) {
                    agentConfiguration.getCrabConfig().setAnrWatchEnabled(true);
                    new Thread(watchThread).start();
                } else {
                    Logger.warn("ANR watch thread is running");
                }
            } else {
                AnrMonitor.init(mApplication);
                Logger.info("ANR watch thread is null, init anrCollector again");
            }
        } catch (Exception e) {
            Logger.logException("resumeAnrWatchThread->Exception", e);
        }
    }

    public static void setAppVersionName(String appVersionName) {
        if (TextUtils.isEmpty(appVersionName)) {
            Logger.error("The appVN is empty! Nothing will be done!");
            return;
        }
        agentConfiguration.setAppVersionName(appVersionName);
    }

    /**
     * Like setCollectScreenshot and setIsOnline, this writes CrabConfig and leaves AgentConfig2's
     * field of the same name untouched.
     */
    public static void setBehaviorRecordLimit(int count) {
        agentConfiguration.getCrabConfig().setBehaviorRecordLimit(count);
    }

    public static void setBlockThreshold(int blockThreshold) {
        // Values under 1000 are raised to 1000 with an error log; e.g. 500 becomes 1000, while
        // 2500 stays 2500. This writes the static BlockThreshold.threshold directly rather than
        // any config object.
        if (blockThreshold < 1000) {
            Logger.error("You Are Strongly Recommended To Set Threshold Not Less Than 1000ms!!");
            BlockThreshold.threshold = 1000;
        } else {
            BlockThreshold.threshold = blockThreshold;
        }
    }

    public static void setChannel(String channel) {
        // Null or empty channels are ignored, leaving the earlier channel in place.
        if (channel != null && channel.length() > 0) {
            agentConfiguration.getCrabConfig().setChannel(channel);
        }
    }

    public static void setCollectScreenshot(boolean enable) {
        agentConfiguration.getCrabConfig().setCollectScreenshot(enable);
    }

    public static void setEnableLog(boolean isEnable) {
        if (isEnable) {
            Logger.logLevel = LOG_DEBUG;
        } else {
            Logger.logLevel = LOG_CLOSE;
        }
    }

    public static void setIsOnline(boolean isOnline) {
        agentConfiguration.getCrabConfig().setOnline(isOnline);
    }

    public static void setLogCustomKey(String key) {
        AgentConfig.logCustomKey = key;
    }

    public static void setLogcatLineCount(int count) {
        // Counts over 1000 are clamped: 5000 stores 1000, 200 stores 200.
        if (count > 1000) {
            Logger.warn("强烈建议logcat最大行数小于1000！");
            agentConfiguration.getCrabConfig().setLogcatLineCount(1000);
        } else {
            agentConfiguration.getCrabConfig().setLogcatLineCount(count);
        }

        // An already created native handler gets the count at once; the value is read back from
        // CrabConfig so it carries the clamp.
        if (null != NativeCrashHandler.peekInstance()) {
            NativeCrashHandler.peekInstance().setLogcatLineCount(agentConfiguration.getCrabConfig().getLogcatLineCount());
        }
    }

    public static void setOnAnrCrashListener(OnAnrCrashListener listener) {
        agentConfiguration.getCrabConfig().setOnAnrCrashListener(listener);
    }

    public static void setSampling(int sampling) {
        // Zero or negative values are ignored, so AgentConfig.sampling keeps its earlier value, 0
        // by default.
        if (sampling > 0) {
            AgentConfig.sampling = sampling;
        }
    }

    public static void setSendPrivacyInformation(boolean sendPri) {
        agentConfiguration.getCrabConfig().setSendPrivacyInformation(sendPri);
    }

    /**
     * 设置只在wifi情况下发送日志。
     */
    public static void setUploadCrashOnlyWifi(boolean isWifi) {
        agentConfiguration.getCrabConfig().setUploadCrashOnlyWifi(isWifi);
    }

    /**
     * Daily upload limits are stored as given, with no range check.
     */
    public static void setUploadLimitOfAnrInOneday(int uploadLimitOfAnr) {
        agentConfiguration.getCrabConfig().setUploadLimitOfAnr(uploadLimitOfAnr);
    }

    private static void setUploadLimitOfBlockInOneday(int uploadLimitOfBlock) {
        agentConfiguration.getCrabConfig().setUploadLimitOfBlock(uploadLimitOfBlock);
    }

    public static void setUploadLimitOfCrashInOneday(int uploadLimitOfCrash) {
        agentConfiguration.getCrabConfig().setUploadLimitOfCrash(uploadLimitOfCrash);
    }

    public static void setUploadLimitOfSameCrashInOneday(int uploadLimit) {
        agentConfiguration.getCrabConfig().setUploadLimitOfSameCrash(uploadLimit);
    }

    public static void setUrlRecordLimit(int limit) {
        agentConfiguration.getCrabConfig().setUrlRecordLimit(limit);
    }

    /**
     * Null or empty ids are rejected; a valid one also reaches DeviceInfo through
     * AgentConfig2.setUserId.
     */
    public static void setUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            Logger.error("The userId is empty! Nothing will be set!");
            return;
        }
        agentConfiguration.setUserId(userId);
    }

    public static void setUserName(String userName) {
        if (TextUtils.isEmpty(userName)) {
            Logger.error("The userName is empty! Nothing will be set!");
            return;
        }
        agentConfiguration.setUserName(userName);
    }

    /**
     * Adds one pair, whereas the HashMap overload below hands the whole map to CrabConfig.
     */
    public static void setUsersCustomKV(String key, String value) {
        agentConfiguration.getCrabConfig().putUsersCustomKV(key, value);
    }

    public static void setUsersCustomKV(HashMap<String, String> customKV) {
        agentConfiguration.getCrabConfig().setUsersCustomKV(customKV);
    }

    public static void startUploadFile(String uploadFileUrl, String filePath, final UploadFileCallback uploadFileCallback, String uploadFileUrl2) {
        // uploadPath is updated (trimmed, or the empty string for null) before the argument check,
        // so it changes even when the call returns early.
        if (uploadFileUrl == null) {
            AgentConfig.uploadPath = "";
        } else {
            AgentConfig.uploadPath = uploadFileUrl.trim();
        }
        if (filePath == null || uploadFileCallback == null) {
            Logger.error("Filepath or callback is null!");
            return;
        }

        // With log recording off the call ends here without a log line, unlike startUploadLog.
        if (agentConfiguration.isLogRecordEnabled()) {
            DataUploader.getInstance().uploadFile(filePath, uploadFileCallback, uploadFileUrl2);
        }

    }

    public static void startUploadLog() {
        // A null URL leaves AgentConfig.uploadPath empty, and no callback or task id is passed on.
        startUploadLog(null);

    }

    public static void startUploadLog(String uploadLogUrl) {
        if (uploadLogUrl == null) {
            AgentConfig.uploadPath = "";
        } else {
            AgentConfig.uploadPath = uploadLogUrl.trim();
        }

        if (agentConfiguration.isLogRecordEnabled()) {
            DataUploader.getInstance().uploadLogAsync(null, null);
        } else {
            Logger.w(Logger.TAG, "Log Record is disabled !!");
        }
    }

    /**
     * Same path handling as the one-argument form, but the callback and task id go on to
     * uploadLogAsync.
     */
    public static void startUploadLog(String uploadLogUrl, UploadLogCallback uploadLogCallback, String taskId) {
        if (uploadLogUrl == null) {
            AgentConfig.uploadPath = "";
        } else {
            AgentConfig.uploadPath = uploadLogUrl.trim();
        }
        if (agentConfiguration.isLogRecordEnabled()) {
            DataUploader.getInstance().uploadLogAsync(uploadLogCallback, taskId);
        } else {
            Logger.warn("Log Record is disabled !!");
        }
    }

    /**
     * Skips silently when start has not yet stored the Application or the throwable is null.
     */
    public static void uploadCrash(Throwable cause) {
        Application context = mApplication;
        if (context != null && cause != null) {
            CrashReporter.uploadCrash(context, cause);
        }
    }

    public static void uploadException(Throwable excep) {
        if (excep != null && mApplication != null) {
            CrashReporter.uploadException(mApplication, excep);
        }
    }

    private void uploadRecord(Context context) {
        // Asks CrabUtils whether stored records should be sent now; called from start once the
        // collectors and crash handler are set up.
        if (CrabUtils.shouldUploadRecord()) {
            CrashReporter.uploadRecords(true, context);
        }
    }

    public static void urlRecordEvent(MotionEvent ev, Activity activity) {
        UrlRecorder.urlRecordEvent(ev, activity);
    }

    /**
     * Each call makes a new object but reuses the shared static configuration, only replacing its
     * token.
     */
    public static XraySDK withApplicationToken(String token) {
        return new XraySDK(token);
    }

    /**
     * Only has effect on startup if called before start, since initCollector reads this flag
     * there.
     */
    public XraySDK closeAnrHandler() {
        agentConfiguration.getCrabConfig().setAnrWatchEnabled(false);
        return this;
    }

    /**
     * Null or empty values are rejected with an error, yet the chain continues because this is
     * still returned.
     */
    public XraySDK setCuid(String cuid) {

        if (TextUtils.isEmpty(cuid)) {
            Logger.error("The baiduCuid is empty! Nothing will be set!");
            return this;
        }

        agentConfiguration.setCuid(cuid);

        return this;
    }

    public XraySDK setHacPath(String hacPath) {

        // An empty path keeps the earlier AgentConfig.hacPath.
        if (TextUtils.isEmpty(hacPath)) {
            Logger.error("The hacPath is empty! Nothing will be set!");
            return this;
        }

        AgentConfig.hacPath = hacPath;
        return this;
    }


    public XraySDK setLogcatLevel(int level) {
        Logger.logLevel = level;
        return this;
    }

    /**
     * Switches AgentConfig.serverUrl between the offline address and the default it also holds at
     * class load.
     */
    public XraySDK setOfflineMode(boolean offlineMode) {
        if (offlineMode) {
            AgentConfig.serverUrl = "http://apm-offline.example:8222";
        } else
            AgentConfig.serverUrl = "https://qapm.baidu.com";

        return this;
    }


    public XraySDK setOnCrashExceedListener(int crashExceedCount, OnCrashExceedListener onCrashExceedListener) {
        agentConfiguration.getCrabConfig().setCrashExceedCount(crashExceedCount);
        agentConfiguration.getCrabConfig().setOnCrashExceedListener(onCrashExceedListener);
        return this;
    }

    /**
     * Writes CrabConfig's flag, which is separate from the AgentConfig2 flag that appLife clears.
     */
    public XraySDK setUploadImmediately(boolean uploadImmediately) {
        agentConfiguration.getCrabConfig().setUploadImmediately(uploadImmediately);
        return this;
    }


    public void start(Application application) {
        // sdkStartTime is stamped on every call, even a repeated or rejected one.
        AgentConfig.sdkStartTime = System.currentTimeMillis();

        long startTime = System.currentTimeMillis();
        // Assigned before the guards, so a null application or a repeated call still replaces the
        // stored Application.
        mApplication = application;
        Logger.debug("Xray start version = 4.1.4");
        if (this.isStarted) {
            Logger.debug("Xray is already running.");
        } else if (application == null) {
            Logger.debug("Context is null.");
        } else {
            File filesDir = mApplication.getFilesDir();
            if (filesDir != null) {
                FILE_PATH = filesDir.getAbsolutePath();
            }
            CURRENT_PID = Process.myPid();
            // Order here: CrabUtils first, then the collectors (which may start AnrMonitor), then
            // the crash handler and socket hook.
            CrabUtils.init(application);
            initCollector(application);
            CrashHandlerHolder.getInstance().init(application);
            SocketHook.installSocketMonitor();
            // AgentController is initialized only when a rewriter version is present; the rest of
            // start runs either way.
            if (getRewriterVersion() != null) {
                Logger.debug("Xray is enabled. Rewriter version is " + getRewriterVersion());
                AgentController.getInstance().init(application);
            }

            new StartupRecorder(application);
            uploadRecord(application);
            // Set only after every step above returns, so an exception from one of them leaves the
            // instance unstarted and a later start reruns the steps.
            this.isStarted = true;
            // Logs the milliseconds elapsed since the local startTime taken at the top of this
            // method.
            Logger.debug("Xray init costs: " + ( (System.currentTimeMillis()) - startTime));

        }
    }


}
