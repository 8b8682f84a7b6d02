/*
 * Filters monitoring records and queues the ones that pass for storage. insertCache checks a
 * record's type tag against the agent's switches, URL rules and value limits. It then hands JSON
 * building and the cache write to one background thread, so writes run in the order they were
 * queued and off the caller's thread. Helpers around it read host and IP text from socket
 * addresses, copy a previous network state onto a new one, turn a failed connection into an "er"
 * record, and add trace headers to HttpURLConnection requests.
 */
package com.baidu.xray.agent.cache;

import android.os.Build;
import android.text.TextUtils;

import com.baidu.xray.agent.AgentConfig;
import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.config.AgentConstants;
import com.baidu.xray.agent.harvest.AgentController;
import com.baidu.xray.agent.harvest.EventPayload;
import com.baidu.xray.agent.trace.AppSession;
import com.baidu.xray.agent.trace.ControlEvent;
import com.baidu.xray.agent.trace.Record;
import com.baidu.xray.agent.events.EventRecord;
import com.baidu.xray.agent.socket.TransactionStateListener;
import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.util.UrlUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class ApmDataCache {


    /**
     * One worker thread runs every queued write, so log and data cache additions happen in
     * submission order and never in parallel.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * DNS lookup cost in milliseconds per host name, filled by the OkHttp DNS timing interceptor;
     * a later lookup of the same host overwrites the earlier value.
     */
    public static final ConcurrentHashMap<String, Integer> dnsCostMap = new ConcurrentHashMap<String, Integer>();


    public static String getHostAddr(Serializable address) {
        String result = "";
        if(address != null ){
            try {
                String[] part = address.toString().split("/");
                // A leading slash still gives two parts, because split keeps a leading empty
                // string.
                if (part != null && part.length == 2){
                    if(!TextUtils.isEmpty(part[0])){
                        result = part[0];
                    } else if(part[1] != null){
                        //如果后面有端口去掉端口
                        result = part[1].contains(":") ? part[1].split(":")[0] : part[1];
                    }
                }
            } catch (Exception e){
                Logger.error("getHostAddr error!!", e);
            }
        }
        return result;
    }

    public static String getIpAddr(Serializable address) {
        String result = "";
        if(address != null ){
            try {
                String[] part = address.toString().split("/");
                if (part != null && part.length == 2 && !TextUtils.isEmpty(part[1])){
                    //如果后面有端口去掉端口
                    result = part[1].contains(":") ? part[1].split(":")[0] : part[1];
                }
            } catch (Exception e){
                Logger.error("getIpAddr error!", e);
            }
        }
        return result;
    }

    /**
     * Filters a record by its type tag and, if it passes, queues it for the data cache. Each check
     * below drops the record by returning early, and "custom" and "ir" may also queue a plain log
     * line first. Exceptions are logged, never thrown to the caller.
     */
    public static void insertCache(final Record record, final String dataType){
        try{

            // Nothing is logged or stored unless the agent config is in debug mode.
            if(!XraySDK.getAgentConfig().isDebugMode()) {
                return;
            }

            // bh records must be AppSession instances, or the cast throws and the outer catch logs
            // it.
            if(dataType.equals("bh")){
                Logger.debug("用户行为分析：" + ((AppSession) record).toLogString());
            }

            if(XraySDK.getAgentConfig().isLogEnabled()){
                // custom records go only to the log cache and stop here, skipping every data cache
                // check.
                if(dataType.equals("custom")){
                    Logger.debug("------- 往内存中插Custom log Log -------");
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try{
                                AgentController.getInstance().getLogCache().addAndFlush(record.toLogString());
                            }catch (Exception e){
                                Logger.error("添加log数据到内存失败！！", e);
                            }
                        }
                    };
                    executor.execute(runnable);
                    return;
                } else if(dataType.equals("ir")) {
                    if(AgentConfig.userBehaviorEnabled){
                        Logger.debug("------- 往内存中插log Log -------");
                        final ControlEvent controlEvent = (ControlEvent) record;
                        if(controlEvent.getDescription() != null && controlEvent.getDescription().length() > 0){
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        Logger.debug("------- 往内存中插log Log -------");
                                        AgentController.getInstance().getLogCache().addAndFlush(record.toLogString());
                                    }catch (Exception e){
                                        Logger.error("添加log数据到内存失败！！", e);
                                    }
                                }
                            };
                            executor.execute(runnable);
                        }
                    }
                }
            }


            // Network records are dropped when network collection is off or the device runs API
            // level 27 or higher.
            if(dataType.equals("nt") || dataType.equals("er")){
                //网络采集开关关闭
                if(!XraySDK.getAgentConfig().isNetworkEnabled()){
                    return;
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
                    return;
                }
                //按URL规则和黑名单过滤网络请求
                if(record instanceof TransactionState){
                  TransactionState nt = (TransactionState)record;
                  String host = UrlUtils.extractHost(nt.getUrl());
                  String urlPattern = XraySDK.getAgentConfig().getUrlFilterPattern();
                  // A blank pattern counts as no match, so only the blacklist applies. A pattern
                  // that fails to compile throws outside the inner try, is caught by the outer
                  // one, and the record is dropped.
                  Matcher matcher = urlPattern != null ? Pattern.compile(urlPattern).matcher(nt.getUrl()) : null;
                  try {
                      // A pattern match drops the request unless matched URLs are allowed; the
                      // blacklist is checked only when there is no match.
                      if (urlPattern != null && urlPattern.length() > 0 && matcher.find()) {
                          //匹配到规则时，除非允许采集匹配的请求，否则不采集此条网络请求
                          if (!XraySDK.getAgentConfig().isMatchedUrlAllowed()) {
                              return;
                          }
                      } else if (XraySDK.getAgentConfig().getUrlBlacklist().contains(host)){
                          return;// 没匹配上则根据黑名单过滤
                      }
                  } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                  }
                }
            }

            //内置浏览器采集开关关闭，且插桩上报的数据
            if(dataType.startsWith("wv_")){
                if(!XraySDK.getAgentConfig().isWebViewEnabled()){
                    return;
                }
            }

            if(dataType.equals("ir")){
                ControlEvent controlEvent = (ControlEvent)record;
                // ir events need their switch on and a duration of at most 10000; longer ones are
                // dropped.
                if(!XraySDK.getAgentConfig().isIrEnabled() || (controlEvent.getDuration() > 10000)){
                    return;
                }
            }

            if(dataType.equals("bp")){
                // bp records need both the ir and bp switches on.
                if(!(XraySDK.getAgentConfig().isIrEnabled()  && XraySDK.getAgentConfig().isBpEnabled())){
                    return;
                }
            }

            if(dataType.equals("sq")){
                if(!XraySDK.getAgentConfig().isSqEnabled()){
                    return;
                } else {
                    // The cost must be at least both AgentConfig.minCount and the config's
                    // minimum, and at most 30000. With both minimums at 100, a cost of 50 or 30001
                    // is dropped and 100 is kept.
                    long count = ((EventRecord) record).getCost();
                    if(count < AgentConfig.minCount || count > 30000L
                            || count < XraySDK.getAgentConfig().getMinSqCount()){
                        return;
                    }
                }
            }

            if(dataType.equals("vd")){
                // vd records are always written to the debug log, even when video collection is
                // off and the record is then dropped.
                Logger.debug(record.toLogString());
                if(!XraySDK.getAgentConfig().isVideoEnabled()){
                    Logger.info("视频采集开关关闭，数据不保存！");
                    return;
                }
            }

            // The JSON conversion and cache write run on the single worker thread, so the caller
            // returns before the record is stored.
            Runnable runnable = new Runnable() {
                @Override
                public void run(){
                    try{
                        JSONArray dataArray = record.toJsonArray();
                        // These validity checks run only for nt; er records, such as those from
                        // recordFailure, skip them.
                        if(dataType.equals("nt") && (record instanceof TransactionState)){
                            TransactionState nt = (TransactionState)record;
                            //首包时间==0或响应时间过长丢弃数据
                            if (nt.getFirstPackageTime() == 0 || nt.getResponseTime() >= 120000) {
                                Logger.info("首包时间 == 0, 无效数据，丢弃！");
                                return;
                            }else if(nt.getTcpTime() == 0){
                            //tcp==0丢弃数据
                                Logger.info("tcp == 0, 无效数据，丢弃！");
                                return;
                            }else if(nt.getPort() == 443 && nt.getSslTime() == 0){
                                //https且ssl==0丢弃数据
                                Logger.info("https，ssl=0，无效数据，丢弃！");
                                return;
                            }
                            Logger.debug("->II 入库的数据 funcName = " + nt.toString());
                        }

                        // Each record is wrapped with the current page data from buildPayload and
                        // serialized under its type tag before it is added to the data cache.
                        JSONArray pageArray = AgentController.getInstance().buildPayload().toJsonArray();
                        EventPayload payload = new EventPayload(pageArray, dataArray);
                        AgentController.getInstance().getDataCache().addAndFlush(payload.toJson(dataType));

                    }catch (Exception e){
                        Logger.error("添加apm数据到内存失败！！", e);
                    }
                }
            };
            executor.execute(runnable);

            // The flag is set once the write is queued, not when it finishes, so it can be true
            // before the bh record is in the cache.
            if(dataType.equals("bh")){
                AgentConfig.behaviorFlag = true;
            }
        }catch (Exception e){
            Logger.error("[insert cache]", e);
        }
    }

    /**
     * Copies trace, timing, address, size and request fields from the listener's previous state
     * onto the given state; with no previous state nothing changes. Request headers are added to
     * any the state already has rather than replacing them.
     */
    public static void fillFromPrevious(TransactionStateListener stateListener, com.baidu.xray.agent.socket.TransactionState transactionState) {
        com.baidu.xray.agent.socket.TransactionState pre = stateListener.getPreviousState();
        if (pre != null) {
            transactionState.setTraceId(pre.getTraceId());
            transactionState.setTimeStamp(pre.getTimeStamp());
            transactionState.setDnsTime(pre.getDnsTime());
            transactionState.setFuncName(pre.getFuncName());
            transactionState.setScheme(pre.getScheme());
            transactionState.setHost(pre.getHost());
            transactionState.setPort(pre.getPort());
            transactionState.setPath(pre.getPath());
            transactionState.setIp(pre.getIp());
            transactionState.setRequestEndTime(pre.getRequestEndTime());
            transactionState.setResponseEndTime(pre.getResponseEndTime());
            transactionState.setTcpTime(pre.getTcpTime());
            transactionState.setSslTime(pre.getSslTime());
            transactionState.setBytesSent(pre.getBytesSent());
            transactionState.setBytesReceived(pre.getBytesReceived());
            transactionState.setAppData(pre.getAppData());
            transactionState.addRequestHeaders(pre.getRequestHeaders());
            transactionState.setRequestMethod(pre.getRequestMethod());
        }
    }

    /**
     * Builds a complete error record for a connection that failed, with a fresh trace id, the
     * current time and the default page, and queues it as er.
     */
    public static void recordFailure(String hostname, int port, String method, Exception e) {
        TransactionState error = new TransactionState();
        error.setTraceId(UUID.randomUUID().toString());
        error.setTimeStamp(System.currentTimeMillis());
        error.setCurPage(AgentConstants.DEFAULT_PAGE);
        error.setFuncName(method);
        if (TextUtils.isEmpty(hostname)) {
            hostname = "unknown";
        }
        if (port == 443) {
            error.setUrl("https://" + hostname);
        } else {
            error.setUrl("http://" + hostname);
        }
        ErrorCodeHelper.applyErrorCode(error, e);
        // The saved flag keeps one state from being queued twice.
        if (!error.isSaved()) {
            error.setSaved(true);
            error.setState(TransactionState.State.COMPLETE);
            insertCache(error, "er");
            Logger.info("aps error 保存数据成功：\n" + error.toJsonArray().toString());
        }
    }

    /**
     * Adds a fresh trace id header and a funcName;timeStamp;dnsTime header, such as "GET;1000;12".
     * setRequestProperty replaces any earlier value of the same header, and HttpURLConnection
     * accepts it only before the connection is made. A null connection is left untouched.
     */
    public static void addTraceHeaders(HttpURLConnection connection, long timeStamp, String funcName, int dnsTime) {
        if (connection != null) {
            String traceId = UUID.randomUUID().toString();
            connection.setRequestProperty("XRAY-TRACEID", traceId);
            String dnsHeader = funcName + ";" + timeStamp + ";" + dnsTime;
            connection.setRequestProperty("XRAY-REQ-FUNC-ST-DNS", dnsHeader);
        }
    }

}
