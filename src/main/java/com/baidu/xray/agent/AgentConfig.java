/*
 * Process-wide settings kept in public static fields with no locking; XraySDK and AgentConfig2
 * read and write several of them directly, so any class can change them at any time.
 */
package com.baidu.xray.agent;

public class AgentConfig {
	public static float density = 1.0f;
	/**
	 * Zero means unset; AgentConfig2's constructor then takes the current time instead.
	 */
	public static long appStartTime = 0;
	public static long sdkStartTime = 0;
	public static long lastSyncTime = 0;
	public static String uploadPath = "";
	public static String serverUrl = "https://qapm.baidu.com";
	public static boolean debugEnabled = false;
	public static int sampling = 0;
	public static boolean userBehaviorEnabled = false;
	public static String logCustomKey = "";
	public static boolean enabledByDefault = true;
	public static String hacPath = "";
	public static int maxRecordCount = 10;
	/**
	 * Set from the pulled config: whether the server may ask for the client logs.
	 */
	public static boolean allowLogRetrieval = false;
	public static int minCount = 0;
	public static boolean behaviorFlag = false;
}
