/*
 * Holds the agent's feature switches and identity values, mostly written through setters that turn
 * an int flag into a boolean (zero is off, any other value is on) and read back by getters.
 * XraySDK keeps a single static instance, so every caller shares this state, and nothing here is
 * synchronized. A few setters also write outside the object: setToken copies the token into
 * AgentConstants.appKey and setUserId forwards the id to DeviceInfo. Crash-related options live in
 * the owned CrabConfig, and several XraySDK methods write there rather than to the similarly named
 * fields here.
 */
package com.baidu.xray.agent;

import com.baidu.xray.agent.trace.DeviceInfo;
import com.baidu.xray.agent.config.AgentConstants;
import com.baidu.xray.agent.crab.CrabConfig;
import com.baidu.xray.agent.util.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AgentConfig2 {
	private String token;
	private boolean nativeCrashEnabled = false;
	private boolean anrEnabled = false;
	private boolean blockEnabled = false;
	private boolean logEnabled = false;
	private boolean privacyEnabled = false;
	private boolean debugMode = false;
	private boolean collectScreenshot = false;
	private boolean collectUserBehavior = false;
	/**
	 * The initializer's true is overwritten by the constructor, so a new instance starts with log
	 * recording off until setAnrPeriod gets a positive value or setLogRecordEnabled(true) is
	 * called.
	 */
	private boolean logRecordEnabled = true;
	/**
	 * Capped at 72 by setAnrPeriod; it stays 0 until a positive period is set.
	 */
	private int anrPeriod = 0;
	private boolean strategy = false;
	private String customKey = "";
	private String customValue = "";
	private int behaviorRecordLimit = 0;
	private boolean uploadOnlyWifi = false;
	private boolean online = false;
	private long startTime = 0;
	private String appVersionName = null;
	private int interval = 60;
	private String userName = "N/A";
	private String userId = "";
	private String cuid = "N/A";
	/**
	 * XraySDK.appLife sets this to false; XraySDK.setUploadImmediately writes the CrabConfig flag
	 * instead, not this one.
	 */
	private boolean uploadImmediately = true;

    private CrabConfig crabConfig;
	private boolean networkEnabled = false;
	private boolean webViewEnabled = false;
	private boolean irEnabled = false;
	private boolean bpEnabled = false;
	private boolean sqEnabled = false;
	private boolean videoEnabled = false;
	private long minSqCount = 0;
	private String urlFilterPattern = "";
	private boolean matchedUrlAllowed = false;
	/**
	 * Final, so the same set object is kept for the instance's life; setUrlBlacklist refills it in
	 * place and getUrlBlacklist hands out this live set.
	 */
	private final Set<String> urlBlacklist = new HashSet<String>();
	
	public AgentConfig2(){
		this.nativeCrashEnabled = false;
		this.anrEnabled = false;
		this.blockEnabled = false;
		this.logEnabled = false;
		this.privacyEnabled = false;
		this.debugMode = false;
		this.collectScreenshot = false;
		this.collectUserBehavior = false;
		this.logRecordEnabled = false;
		this.strategy = false;
		this.uploadOnlyWifi = false;
		this.online = false;

        // The start time is fixed once, at construction, which for XraySDK's static instance is
        // when that class is initialized; a later change to appStartTime does not reach it.
        if (AgentConfig.appStartTime == 0) {
            this.startTime = System.currentTimeMillis();

        }else{
            this.startTime = AgentConfig.appStartTime;
        }
		// Each instance owns its CrabConfig, created here and returned by getCrabConfig for
		// callers to change in place.
		this.crabConfig = new CrabConfig();
	}
	
	public String getToken() {
		return token ;
	}
	
	/**
	 * Any nonzero value enables, e.g. 1 and -1 both give true; every int flag setter in this class
	 * follows the same rule.
	 */
	public void setNativeCrashEnabled(int n) {
		if (n == 0) {
			nativeCrashEnabled = false;
		} else {
			nativeCrashEnabled = true;
		}
	}
	
	/**
	 * Also overwrites the global AgentConstants.appKey, so the token set most recently on any
	 * instance is the one held there.
	 */
	public void setToken(final String token) {
		this.token = token;
		AgentConstants.appKey = token;
	}
	
	public void setLogRecordEnabled(boolean enabled) {
		this.logRecordEnabled = enabled;
	} 
	
	public void setAnrEnabled(int n) {
		if (n == 0) {
			anrEnabled = false;
		} else {
			anrEnabled = true;
		}
	} 
	
	public void setCustomKey(String key) {
		customKey = key;
	}

    public void setUploadImmediately(boolean uploadImmediately) {
        this.uploadImmediately = uploadImmediately;
    }

    public void setCustomValue(String value) {
		customValue = value;
	}
	
	public boolean isNativeCrashEnabled() {
		return nativeCrashEnabled;
	}
	
	public void setBlockEnabled(int n) {
		if (n == 0) {
			blockEnabled = false;
		} else {
			blockEnabled = true;
		}
	}
	
	public void setAppVersionName(String version) {
		this.appVersionName = version;
	}
	
	public boolean isAnrEnabled() {
		return anrEnabled;
	} 
	
	public void setLogEnabled(int n) {
		if (n == 0) {
			logEnabled = false;
		} else {
			logEnabled = true;
		}
	}

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public boolean isBlockEnabled() {
		return blockEnabled;
	}

	public void setPrivacyEnabled(int n) {
		if (n == 0) {
			privacyEnabled = false;
		} else {
			privacyEnabled = true;
		}
	}
	
	public boolean isLogEnabled() {
		return logEnabled;
	}
	
	public void setDebugMode(int n) {
		if (n == 0) {
			debugMode = false;
		} else {
			debugMode = true;
		}
	}
	
	public boolean isDebugMode() {
		return debugMode;
	}
	
	public void setCollectScreenshot(int n) {
		if (n == 0) {
			collectScreenshot = false;
		} else {
			collectScreenshot = true;
		}
	}
	
	public boolean isCollectScreenshot() {
		return collectScreenshot;
	}

	public int getInterval() {
		return interval;
	}
	
	public String getUserName() {
		return this.userName;
	}
	
	/**
	 * A positive period also turns log recording on; e.g. 100 logs a warning and stores 72, while
	 * 24 stores 24. Zero or a negative value turns recording off and leaves the stored period
	 * unchanged.
	 */
	public void setAnrPeriod(int anrPeriod) {
		if (anrPeriod > 0) {
			setLogRecordEnabled(true);
			if (anrPeriod > 72) {
				Logger.warn("the period should be less than 3 days!!");
				this.anrPeriod = 72;
			} else {
				this.anrPeriod = anrPeriod;
			}
		} else {
			setLogRecordEnabled(false);
		}
	} // 设置记录日志的间隔时间，单位为小时

	public boolean isStrategy() {
		return strategy;
	}
	
	public void setCollectUserBehavior(int n) {
		if (n == 0) {
			collectUserBehavior = false;
		} else {
			collectUserBehavior = true;
		}
	}

	public boolean isLogRecordEnabled() {
		return logRecordEnabled;
	}
	
	public void setBehaviorRecordLimit(int limit) {
		this.behaviorRecordLimit = limit;
	}

	public int getAnrPeriod() {
		return anrPeriod;
	}

	public void setUploadOnlyWifi(int n) {
		if (n == 0) {
			this.uploadOnlyWifi = false;
		} else {
			this.uploadOnlyWifi = true;
		}
	}
	
	public boolean isCollectUserBehavior() {
		return collectUserBehavior;
	}

	public String getCustomKey() {
		return customKey;
	}

	public void setOnline(int n) {
		if (n == 0) {
			this.online = false;
		} else {
			this.online = true;
		}
	}
	
	public String getCustomValue() {
		return customValue;
	}
	
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	public int getBehaviorRecordLimit() {
		return behaviorRecordLimit;
	}

	public boolean isOnline() {
		return online;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public String getAppVersionName() {
		return appVersionName;
	}
	
	public CrabConfig getCrabConfig() {
		return crabConfig;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setStrategy(int n) {
		if (n == 0) {
			this.strategy = false;
		} else {
			this.strategy = true;
		}
	}
	
	/**
	 * Besides this field the id is pushed to DeviceInfo, so setting it through this method keeps
	 * the two in step.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
		DeviceInfo.setUserId(userId);
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}

    public String getCuid() {
        return cuid;
    }

    public boolean isUploadImmediately() {
        return uploadImmediately;
    }

	/**
	 * Same mapping as the if/else setters above: n != 0 gives true, so 0 is the only value that
	 * disables.
	 */
	public void setNetworkEnabled(int n) {
		networkEnabled = n != 0;
	}

	public boolean isNetworkEnabled() {
		return networkEnabled;
	}

	public void setWebViewEnabled(int n) {
		webViewEnabled = n != 0;
	}

	public boolean isWebViewEnabled() {
		return webViewEnabled;
	}

	public void setIrEnabled(int n) {
		irEnabled = n != 0;
	}

	public boolean isIrEnabled() {
		return irEnabled;
	}

	public void setBpEnabled(int n) {
		bpEnabled = n != 0;
	}

	public boolean isBpEnabled() {
		return bpEnabled;
	}

	public void setSqEnabled(int n) {
		sqEnabled = n != 0;
	}

	public boolean isSqEnabled() {
		return sqEnabled;
	}

	public void setVideoEnabled(int n) {
		videoEnabled = n != 0;
	}

	public boolean isVideoEnabled() {
		return videoEnabled;
	}

	public void setMinSqCount(long count) {
		this.minSqCount = count;
	}

	public long getMinSqCount() {
		return minSqCount;
	}

	public void setUrlFilterPattern(String pattern) {
		this.urlFilterPattern = pattern;
	}

	public String getUrlFilterPattern() {
		return urlFilterPattern;
	}

	public void setMatchedUrlAllowed(int n) {
		matchedUrlAllowed = n != 0;
	}

	public boolean isMatchedUrlAllowed() {
		return matchedUrlAllowed;
	}

	/**
	 * Hosts whose network records are dropped; the set replaces the earlier one.
	 */
	public void setUrlBlacklist(Collection<String> hosts) {
		// The HashSet drops duplicate hosts; a null argument throws NullPointerException from
		// addAll after clear has already emptied the set.
		urlBlacklist.clear();
		urlBlacklist.addAll(hosts);
	}

	public Collection<String> getUrlBlacklist() {
		return urlBlacklist;
	}
}
