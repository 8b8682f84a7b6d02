/*
 * Holds crash, ANR, block and breadcrumb settings as plain mutable fields with defaults, written
 * through setters and read by the crab code and the recorders, without validation or locking. The
 * recorders and CrashReporter read their limits on each event or report, so a change takes effect
 * from the next one.
 */
package com.baidu.xray.agent.crab;

import java.util.HashMap;

/**
 * Crash, ANR and block settings, owned by AgentConfig2 and written through XraySDK.
 */
public class CrabConfig {
    private boolean traceStackEnabled = false;
    private boolean anrWatchEnabled = true;
    private boolean sysCatched = false;
    /**
     * Read by TouchEventRecorder on each recorded touch, which trims its list to this many
     * records.
     */
    private int behaviorRecordLimit = 20;
    private String channel = "";
    private boolean collectScreenshot = false;
    private boolean online = false;
    /**
     * The number of logcat lines put into each report; a value of 0 or less leaves them out.
     */
    private int logcatLineCount = 100;
    private OnAnrCrashListener onAnrCrashListener = null;
    private boolean sendPrivacyInformation = false;
    private boolean uploadCrashOnlyWifi = false;
    /**
     * These per-day limits are checked against the counters in CrabUtils. The Nth record of a day
     * is kept while N is at most the limit, so 10 keeps ten records and drops the eleventh.
     */
    private int uploadLimitOfAnr = 10;
    private int uploadLimitOfBlock = 10;
    /**
     * Also bounds exceptions, which are counted separately from crashes.
     */
    private int uploadLimitOfCrash = 10;
    /**
     * Counts per exception class plus error line, through an md5 key, so with 3 a fourth identical
     * crash on one day is dropped.
     */
    private int uploadLimitOfSameCrash = 3;
    /**
     * Read by UrlRecorder on each page change to trim its list.
     */
    private int urlRecordLimit = 10;
    /**
     * With the default of 0, the listener hears of every crash from the first one, since it fires
     * whenever the day's count exceeds this value.
     */
    private int crashExceedCount = 0;
    private OnCrashExceedListener onCrashExceedListener = null;
    /**
     * Sends each new report right after it is stored. For an uncaught crash, the dying thread also
     * waits up to 5 seconds for the answer.
     */
    private boolean uploadImmediately = false;
    /**
     * This final map is shared: buildReport copies it into each report, so later changes reach
     * only later reports.
     */
    private final HashMap<String, String> usersCustomKV = new HashMap<String, String>();

    public void setTraceStackEnabled(boolean traceStackEnabled) {
        this.traceStackEnabled = traceStackEnabled;
    }

    public void setAnrWatchEnabled(boolean anrWatchEnabled) {
        this.anrWatchEnabled = anrWatchEnabled;
    }

    public void setSysCatched(boolean sysCatched) {
        this.sysCatched = sysCatched;
    }

    public void setBehaviorRecordLimit(int behaviorRecordLimit) {
        this.behaviorRecordLimit = behaviorRecordLimit;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setCollectScreenshot(boolean collectScreenshot) {
        this.collectScreenshot = collectScreenshot;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setLogcatLineCount(int logcatLineCount) {
        this.logcatLineCount = logcatLineCount;
    }

    public void setOnAnrCrashListener(OnAnrCrashListener onAnrCrashListener) {
        this.onAnrCrashListener = onAnrCrashListener;
    }

    public void setSendPrivacyInformation(boolean sendPrivacyInformation) {
        this.sendPrivacyInformation = sendPrivacyInformation;
    }

    public void setUploadCrashOnlyWifi(boolean uploadCrashOnlyWifi) {
        this.uploadCrashOnlyWifi = uploadCrashOnlyWifi;
    }

    public void setUploadLimitOfAnr(int uploadLimitOfAnr) {
        this.uploadLimitOfAnr = uploadLimitOfAnr;
    }

    public void setUploadLimitOfBlock(int uploadLimitOfBlock) {
        this.uploadLimitOfBlock = uploadLimitOfBlock;
    }

    public void setUploadLimitOfCrash(int uploadLimitOfCrash) {
        this.uploadLimitOfCrash = uploadLimitOfCrash;
    }

    public void setUploadLimitOfSameCrash(int uploadLimitOfSameCrash) {
        this.uploadLimitOfSameCrash = uploadLimitOfSameCrash;
    }

    public void setUrlRecordLimit(int urlRecordLimit) {
        this.urlRecordLimit = urlRecordLimit;
    }

    public void setCrashExceedCount(int crashExceedCount) {
        this.crashExceedCount = crashExceedCount;
    }

    /**
     * Null means no listener; recordThrowable checks for null before calling it.
     */
    public void setOnCrashExceedListener(OnCrashExceedListener onCrashExceedListener) {
        this.onCrashExceedListener = onCrashExceedListener;
    }

    public void setUploadImmediately(boolean uploadImmediately) {
        this.uploadImmediately = uploadImmediately;
    }

    public boolean isAnrWatchEnabled() {
        return anrWatchEnabled;
    }

    public int getLogcatLineCount() {
        return logcatLineCount;
    }

    public void putUsersCustomKV(String key, String value) {
        usersCustomKV.put(key, value);
    }

    /**
     * Replaces every custom pair with the given ones.
     */
    public void setUsersCustomKV(HashMap<String, String> customKV) {
        // Cleared before copying, so keys absent from customKV are dropped.
        usersCustomKV.clear();
        usersCustomKV.putAll(customKV);
    }

    public String getChannel() {
        return channel;
    }

    public int getBehaviorRecordLimit() {
        return behaviorRecordLimit;
    }

    public int getUrlRecordLimit() {
        return urlRecordLimit;
    }

    public boolean isTraceStackEnabled() {
        return traceStackEnabled;
    }

    public boolean isSysCatched() {
        return sysCatched;
    }

    public OnAnrCrashListener getOnAnrCrashListener() {
        return onAnrCrashListener;
    }

    public boolean isUploadCrashOnlyWifi() {
        return uploadCrashOnlyWifi;
    }

    public int getUploadLimitOfAnr() {
        return uploadLimitOfAnr;
    }

    public int getUploadLimitOfBlock() {
        return uploadLimitOfBlock;
    }

    public int getUploadLimitOfCrash() {
        return uploadLimitOfCrash;
    }

    public int getUploadLimitOfSameCrash() {
        return uploadLimitOfSameCrash;
    }

    public int getCrashExceedCount() {
        return crashExceedCount;
    }

    public OnCrashExceedListener getOnCrashExceedListener() {
        return onCrashExceedListener;
    }

    public boolean isUploadImmediately() {
        return uploadImmediately;
    }

    /**
     * Returns the live map, not a copy, so changes made through it reach later reports.
     */
    public HashMap<String, String> getUsersCustomKV() {
        return usersCustomKV;
    }
}
