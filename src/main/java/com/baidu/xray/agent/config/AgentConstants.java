package com.baidu.xray.agent.config;

/**
 * Process-wide names and values shared by the collectors and instruments.
 */
public class AgentConstants {
    /**
     * This page is reported until ActivityCollector sets currentPage.
     */
    public static final String DEFAULT_PAGE = "N/A";
    /**
     * The application token, set with it in AgentConfig2.setToken.
     */
    public static String appKey = "";
    /**
     * The activity in front, kept by ActivityCollector.
     */
    public static String currentPage = DEFAULT_PAGE;
    /**
     * This is a fixed type name, shared by every sender of this data.
     */
    public static final String dataType = "sq";
}
