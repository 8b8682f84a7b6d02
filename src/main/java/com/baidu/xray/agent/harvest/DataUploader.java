/*
 * Stores data records and logs and posts them to the server set in AgentConfig. saveData encrypts
 * each record with a key derived from its timestamp and inserts it into the shared EventStore. The
 * single-thread scheduler calls run at the configured interval; under the lock, run flushes the
 * data cache and drains type 0 rows one per request, each behind the device header, compressed and
 * posted with up to three attempts. Logs (type 1) and crash files are compressed and encrypted,
 * their key is RSA-encrypted into a header, and they are sent on the upload pool. getInstance
 * returns null until init has run.
 */
package com.baidu.xray.agent.harvest;

import android.content.Context;
import android.os.Build;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.baidu.xray.agent.UploadFileCallback;
import com.baidu.xray.agent.UploadLogCallback;
import com.baidu.xray.agent.AgentConfig;
import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.config.lifecycle.AppState;
import com.baidu.xray.agent.events.EventEntry;
import com.baidu.xray.agent.events.EventStore;
import com.baidu.xray.agent.trace.DeviceInfo;
import com.baidu.xray.agent.collector.AppInfo;
import com.baidu.xray.agent.collector.CrashReportBuilder;
import com.baidu.xray.agent.collector.DeviceIds;
import com.baidu.xray.agent.collector.MemoryInfo;
import com.baidu.xray.agent.collector.NetworkInfo;
import com.baidu.xray.agent.collector.StorageInfo;
import com.baidu.xray.agent.util.CryptoUtil;
import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.util.RsaUtil;
import com.baidu.xray.agent.util.UrlUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DataUploader class data upload tool class
 */
public final class DataUploader implements Runnable {
    /**
     * Set once by init and never cleared; the constructor is private.
     */
    private static DataUploader instance = null;
    /**
     * Static and opened once in the constructor; every read and delete of stored rows goes through
     * it.
     */
    private static EventStore database;
    /**
     * Used by uploadLogAsync, uploadFile and the low-storage path of saveData, so init must run
     * before any of them.
     */
    public static ExecutorService uploadExecutor = null;
    /**
     * Both URLs are fixed when the instance is built. A later change to AgentConfig.serverUrl does
     * not affect them.
     */
    private final String dataUploadUrl = AgentConfig.serverUrl + "/api/mobile/upload-data";
    private final String logUploadUrl = AgentConfig.serverUrl + "/api/mobile/upload-user-log";
    /**
     * Held for a whole harvest run, so cancelHarvest waits until an upload in progress finishes
     * before it cancels the schedule.
     */
    private Lock lock = new ReentrantLock();
    /**
     * With one thread, harvest runs never overlap; the thread takes the QAPM_HarvestTimer- name
     * prefix from NamedThreadFactory.
     */
    private final ScheduledExecutorService harvestScheduler = Executors
            .newSingleThreadScheduledExecutor(new NamedThreadFactory("HarvestTimer"));
    /**
     * Non-null from start until stop; isRunning relies on this.
     */
    private ScheduledFuture<?> harvestFuture = null;

    /**
     * Constructor initialization local database and thread pool
     */
    private DataUploader(Context context) {
        // Both checks make a repeated construction reuse the existing database and pool instead of
        // making new ones.
        if (database == null) {
            database = new EventStore(context);
            database.open();
        }
        if (uploadExecutor == null) {
            // For example, a device reporting 8 processors gets 8 upload threads.
            int processorCount = Runtime.getRuntime().availableProcessors();
            uploadExecutor = Executors.newFixedThreadPool(processorCount);
        }
    }

    /**
     * Decrypts up to limit of the oldest stored data records (type 0) into the array and returns
     * the highest row id seen, or 0 when there are none. Each record's key is derived from its own
     * timestamp, so it must match the timestamp used in saveData.
     */
    private long collectRecords(JSONArray array, int limit) {
        long lastId = 0;
        List<EventEntry> events = database.queryEvents(limit, 0);
        if (events.size() > 0) {
            for (int i = 0; i < events.size(); i++) {
                EventEntry event = events.get(i);
                // lastId rises even for rows that fail to decrypt below, so those rows are deleted
                // together with the ones that were sent.
                if (event.getRowId() > lastId) {
                    lastId = event.getRowId();
                }
                try {
                    String rawKey = UrlUtils.md5String("" + event.getTimestamp());
                    String jsonObjectStr = CryptoUtil.decryptFromBase64(event.getEvent(), rawKey);
                    // Each stored record is itself JSON array text, so it is parsed and added as a
                    // nested array.
                    array.put(new JSONArray(jsonObjectStr));
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
        return lastId;
    }

    /**
     * Writes the whole body, then returns the reply as text with a newline after every line when
     * the status is 200. It returns null for any other status or any I/O error, and the connection
     * is disconnected in every branch.
     */
    private String postAndRead(HttpURLConnection conn, byte[] bytes) {
        String result = "";
        //write the body of the file
        try {
            OutputStream outputStream = conn.getOutputStream();
            DataOutputStream dos = new DataOutputStream(outputStream);
            dos.write(bytes);
            dos.flush();
            dos.close();
            outputStream.close();
            //read the reply message
            StringBuilder response = new StringBuilder();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStreamReader inputStreamReader = new InputStreamReader(conn.getInputStream());
                // read the information returned
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    response.append(line).append("\n");
                }
                inputStreamReader.close();
                reader.close();
                conn.disconnect();
                result = response.toString();
            } else {
                result = null;
                Logger.info("Failed! ResponseCode == " + conn.getResponseCode());
                conn.disconnect();
            }
        } catch (Exception e) {
            result = null;
            Logger.logException("GetResponse Error!", e);
            conn.disconnect();
        }
        return result;
    }

    /**
     * Builds a POST connection carrying the body length, the Encrypt-Data value and the SDK token
     * as User-Agent. The log path (isEncrypt) adds Encrypt-Type 2 and ver v5; the data path sends
     * ver v10. Returns null only if the URL or connection cannot be created; if a later setter
     * throws, the connection is returned as set up so far.
     */
    private HttpURLConnection openConnection(long length, String encryptData, String url, boolean isEncrypt) {
        URL httpUrl;
        HttpURLConnection conn = null;
        try {
            Logger.debug("发送数据的 url is : " + url);
            httpUrl = new URL(url);
            conn = (HttpURLConnection) httpUrl.openConnection();
            conn.setRequestMethod("POST"); // Method POST

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(8000);
            conn.setRequestProperty("Content-Encoding", "gzip");
            conn.setRequestProperty("Encrypt-Data", encryptData);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // Content-Length is set by hand from the caller's value, so callers must pass the
            // exact size of the bytes that postAndRead later writes.
            conn.setRequestProperty("Content-Length", String.valueOf(length));
            conn.setRequestProperty("User-Agent", XraySDK.getAgentConfig().getToken());

            if (isEncrypt) {
                conn.setRequestProperty("Encrypt-Type", "2");
                conn.setRequestProperty("ver", "v5");
            } else {
                conn.setRequestProperty("ver", "v10");
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return conn;
    }

    /**
     * Compresses the JSON text, encrypts it with a fresh key, RSA-encrypts that key for the
     * Encrypt-Data header, then sends with retries. A failure in any of the first three steps
     * returns false without calling the callback; otherwise the callback gets onSuccess or
     * onFailed to match the result.
     */
    private boolean uploadLogPayload(JSONObject paras, UploadLogCallback callback) {
        boolean isSuccessful = false;
        byte[] compressResult;
        try {
            compressResult = UrlUtils.compress(paras.toString());
        } catch (Exception e) {
            isSuccessful = false;
            Logger.logException("UploadLog Compress Error!", e);
            return isSuccessful;
        }
        // Hashing the current time together with a random UUID gives a different key for every
        // upload.
        String rawKey = CryptoUtil.md5OfConcat("" + System.currentTimeMillis(), UUID.randomUUID().toString());
        byte[] aesBytes;
        try {
            aesBytes = CryptoUtil.encrypt(compressResult, rawKey);
        } catch (Exception e) {
            isSuccessful = false;
            Logger.logException("UploadLog Encrypt Error!!", e);
            return isSuccessful;
        }
        String key;
        try {
            key = RsaUtil.encrypt(rawKey);
            // A null RSA result also ends the upload here, with isSuccessful still false and no
            // callback.
            if (key == null) {
                return isSuccessful;
            }
        } catch (Exception e) {
            isSuccessful = false;
            Logger.logException("RSA Encypt Error!", e);
            return isSuccessful;
        }

        isSuccessful = sendWithRetry(aesBytes, key);
        Logger.info("上传log Log是否成功：" + isSuccessful);
        if (callback != null) {
            if (isSuccessful) {
                callback.onSuccess();
            } else {
                callback.onFailed("upload fail");
            }
        }
        return isSuccessful;
    }

    /**
     * Makes up to three attempts with no pause and stops at the first success. A non-null key
     * selects the log endpoint and a null key the data endpoint, so data callers pass null. A null
     * body makes every attempt return false.
     */
    private boolean sendWithRetry(byte[] body, String key) {
        boolean isSuccessful = false;
        if (body != null) {
            // Log the body size
            Logger.info("压缩后一条数据的大小是：" + body.length + "B");
        }
        // For example, if the first attempt fails and the second succeeds, the loop breaks at the
        // top of the third pass.
        for (int i = 1; i <= 3; i++) {
            if (isSuccessful) {
                break;
            }
            if (key != null) {
                // send Log
                isSuccessful = sendLog(body, key);
            } else {
                // send data
                isSuccessful = sendData(body);
            }
        }
        return isSuccessful;
    }

    // Compress data
    private byte[] compressArray(JSONArray array) {
        // Returns null when compression throws; sendData then treats each attempt with that body
        // as failed.
        String content = array.toString();
        /* Print the data sent */
        Logger.info("上传data" + content);
        Logger.info(content);
        byte[] compressResult = null;
        try {
            compressResult = UrlUtils.compress(content);
        } catch (Exception ex) {
            Logger.logException("Immediate Send Data Error!!", ex);
        }
        return compressResult;
    }

    /**
     * Counts as success only when the reply is HTTP 200, parses as JSON and holds an integer code
     * of 0. Here the Encrypt-Data header carries the MD5 of the compressed body rather than a key.
     */
    private boolean sendData(byte[] body) {
        boolean retSuccess = false;
        if (body == null) {
            Logger.error("data is null !!!!");
        } else {
            // Get encrypted data
            String key = UrlUtils.md5Bytes(body);
            HttpURLConnection conn = openConnection(body.length, key, dataUploadUrl, false);

            if (conn != null) {
                String response = postAndRead(conn, body);
                if (response != null) {
                    Logger.info("Data Response is " + response);
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        if (responseObject.has("code")) {
                            // The cast needs code to be a JSON integer; a string or any other type
                            // throws, is caught below, and makes the send fail.
                            int code = (Integer) responseObject.get("code");
                            // Data is sent successfully
                            if (code == 0) {
                                Logger.info("response-code = 0; return ture!!");

                                // The server may ask for the client log
                                if (responseObject.has("retData")) {
                                    JSONObject retData = (JSONObject) responseObject.get("retData");
                                    if (retData.has("config")) {
                                        JSONArray configArray = (JSONArray) retData.get("config");
                                        // Only the first config element is read; a value of 1 asks
                                        // for the client log.
                                        int logRequested = (Integer) configArray.get(0);
                                        Logger.info("是否需要上传日志:++++++++++++++++++++++++++++" + logRequested);
                                        if (1 == logRequested) {
                                            // allowLogRetrieval is cleared when a retrieval
                                            // succeeds, so later replies asking for the log start
                                            // no further uploads until it is set again; a failed
                                            // retrieval leaves it set.
                                            if (AgentConfig.allowLogRetrieval) {
                                                XraySDK.startUploadLog(AgentConfig.uploadPath,
                                                        new UploadLogCallback() {
                                                            @Override
                                                            public void onFailed(String reason) {
                                                                Logger.info("回捞日志失败");
                                                            }

                                                            @Override
                                                            public void onSuccess() {
                                                                AgentConfig.allowLogRetrieval = false;
                                                                Logger.info("回捞日志成功");
                                                            }
                                                        }, "客户端日志（平台拉取）");
                                            }
                                        }
                                    }
                                }
                                // Reached only after the retData handling, so if that throws, the
                                // send counts as failed even though code was 0.
                                retSuccess = true;
                            } else {
                                Logger.info("response-code != 0; return false!!");
                            }
                        } else {
                            Logger.info("code does not exist! return false!!");
                        }
                    } catch (Exception ex) {
                        Logger.logException("Paras Json Error!", ex);
                    }
                }
            }
        }
        return retSuccess;
    }

    /**
     * Serves both log and crash uploads: the body is already encrypted and key is the
     * RSA-encrypted key. Unlike sendData, getInt also accepts a numeric string; a missing code, a
     * non-200 status or a parse error all give false.
     */
    private boolean sendLog(byte[] aesByte, String key) {
        boolean retSuccess;
        if (aesByte == null) {
            Logger.error("data is null !!!!");
            retSuccess = false;
        } else {
            // get encrypted data
            HttpURLConnection conn = openConnection(aesByte.length, key, logUploadUrl, true);
            if (conn == null) {
                return false;
            }
            String response = postAndRead(conn, aesByte);
            if (response == null) {
                return false;
            }
            Logger.info("Log Response is " + response);
            try {
                JSONObject responseObject = new JSONObject(response);
                if (responseObject.has("code")) {
                    int code = responseObject.getInt("code");
                    retSuccess = code == 0;
                } else {
                    retSuccess = false;
                }
            } catch (Exception ex) {
                Logger.logException("Paras Json Error!", ex);
                return false;
            }
        }
        return retSuccess;
    }

    /**
     * The data cache is flushed before the stored rows are counted and sent; exceptions are logged
     * here so the run ends normally.
     */
    private void runBackendUpload() {
        try {
            Logger.info("后台数据传输线程...");
            AgentController.getInstance().getDataCache().flush();
            sendAllData();
        } catch (Exception ex) {
            Logger.logException("Regular Backend Upload Thread Error!!", ex);
        }
    }

    /**
     * The device header is always element 0 and the records follow it. On success every row up to
     * the highest id is deleted. On failure rows older than 24 hours (86,400,000 ms) are pruned
     * and false is returned; false is also returned when no row could be read.
     */
    private boolean sendOldestBatch() {
        boolean isSucceed = false;

        JSONArray paras = new JSONArray();
        // Add the header of paras
        paras.put(DeviceInfo.getInstance().toJsonArray());

        // get events data
        long maxRowID = collectRecords(paras, 1);

        // send these data
        if (maxRowID > 0) {
            // collectRecords was called with a limit of 1, so this array holds the header and at
            // most one record, and each pass of sendAllData sends a single row.
            byte[] result = compressArray(paras);
            if (sendWithRetry(result, null)) {
                database.deleteEventsById(maxRowID);
                isSucceed = true;
            } else {
                Logger.warn("Failed to send data. checking old data");
                // For example, at now = 1,000,000,000,000 ms the cutoff is 999,913,600,000, and
                // rows stamped before it are deleted.
                long cutoff = System.currentTimeMillis() - 86400000L;
                database.deleteOldEvents(cutoff, 0);
                isSucceed = false;
            }
        }
        return isSucceed;
    }

    // Send queries for all of the data
    public final void sendAllData() {
        // Memory is checked once against 1 MiB (1048576 bytes), before the loop. The loop counts
        // type 0 rows again on each pass and ends when none remain or a batch fails, which leaves
        // the rest for the next scheduled run.
        try {
            // internal memory is at least 1M
            if (MemoryInfo.getAvailableMemory() >= 1048576L) {
                int count = 1;
                while (count != 0) {
                    count = database.getCount(0);
                    // Has not query data or sent data failure, jump out of circulation.
                    if (count > 0) {
                        if (!sendOldestBatch()) {
                            break;
                        }
                    }
                }
            } else {
                Logger.warn("There is not enough available memory.");
            }
        } catch (Exception ex) {
            Logger.logException("Send Data Error!!", ex);
        }
    }

    // log file
    private JSONArray collectLogs() {
        // Unlike collectRecords, this reads every log row with no limit and adds each decrypted
        // text as a string rather than a parsed array. Rows that fail to decrypt are left out, yet
        // the clearTable after a successful upload still removes them.
        JSONArray array = new JSONArray();
        List<EventEntry> events = database.getAllLogs();
        if (events.size() > 0) {
            for (int i = 0; i < events.size(); i++) {
                EventEntry event = events.get(i);
                try {
                    String rawKey = UrlUtils.md5String("" + event.getTimestamp());
                    String jsonObjectStr = CryptoUtil.decryptFromBase64(event.getEvent(), rawKey);
                    array.put(jsonObjectStr);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
        return array;
    }

    // Compile information needed to upload logs
    public static JSONObject buildLogPayload(String log, String type) {
        // log is the already serialised array of log texts, and model joins MODEL and BRAND with a
        // space. A JSONException is only printed, so a partly filled object can be returned.
        JSONObject paras = new JSONObject();
        try {
            paras.put("appKey", XraySDK.getAgentConfig().getToken());
            paras.put("appVN", AppInfo.getVersionName());
            paras.put("cuid", XraySDK.getAgentConfig().getCuid());
            paras.put("imei", DeviceIds.getImei());
            paras.put("model", Build.MODEL + " " + Build.BRAND);
            paras.put("osVN", Build.VERSION.RELEASE);
            paras.put("log", log);
            paras.put("fileName", AgentConfig.uploadPath);
            paras.put("hacPath", AgentConfig.hacPath);
            paras.put("customKey", AgentConfig.logCustomKey);
            paras.put("type", type);
        } catch (JSONException ex) {
            ThrowableExtension.printStackTrace(ex);
        }

        return paras;
    }

    /* Return the only instance that uploads data */
    public static DataUploader getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // Only the first call builds the instance, and the context is used only then.
        if (instance == null) {
            instance = new DataUploader(context);
        }
    }

    /* Upload the project's log file */
    public final void uploadLogAsync(final UploadLogCallback callback, final String type) {
        // Flush, count, collect and upload all run on the upload pool. The log table is cleared
        // only after a successful upload, and the callback is not called when there are no logs. A
        // null pool throws here and is only logged.
        try {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    AgentController.getInstance().getLogCache().flush();
                    int count = database.getCount(1);
                    if (count > 0) {
                        JSONArray logArray = collectLogs();
                        JSONObject paras = buildLogPayload(logArray.toString(), type);
                        if (uploadLogPayload(paras, callback)) {
                            database.clearTable(1);
                        } else {
                            Logger.warn("log数据处理异常，上传失败！");
                        }
                    } else {
                        Logger.warn("数据库log为空！");
                    }
                }
            };
            uploadExecutor.execute(task);
        } catch (Exception ex) {
            Logger.logException("uploadLog error!!!", ex);
        }
    }

    /* Collect data to the cache */
    public final void saveData(JSONArray data, long timeStamp, int type) {
        // Does nothing when the database is null. With at least 5 MiB (5242880 bytes) of free
        // storage and 1 MiB of free memory, the record is encrypted and stored. With less storage,
        // type 0 data is sent at once on the upload pool if memory allows, and any other type is
        // dropped.
        if (database != null) {
            try {
                // internal storage is at least 5M
                if (StorageInfo.getFreeSpace() >= 5242880L) {
                    // internal memory is at least 1M
                    if (MemoryInfo.getAvailableMemory() >= 1048576L) {
                        try {
                            // The key text is the decimal timestamp, the same string
                            // collectRecords and collectLogs hash to decrypt, so timeStamp must be
                            // stored unchanged with the row.
                            String rawKey = UrlUtils.md5String(String.valueOf(timeStamp));
                            String encrypted = CryptoUtil.encryptToBase64(data.toString(), rawKey);
                            database.insert(encrypted, timeStamp, type);
                            Logger.info("Data is collected successfully.");
                        } catch (Exception ex) {
                            Logger.logException("Insert Database Error!", ex);
                        }
                    } else {
                        Logger.warn("There is not enough available memory.");
                    }
                } else {
                    if (type == 0) {
                        if (MemoryInfo.getAvailableMemory() >= 1048576L) {
                            Logger.warn("There is not enough available internal storage, but memory is enough.");
                            // This path bypasses the database, so data that fails all three send
                            // attempts is not kept.
                            Runnable task = new DirectSendTask(data);
                            DataUploader.uploadExecutor.execute(task);
                        } else {
                            Logger.warn("There is not enough available memory and not enough available storage.");
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.logException("Insert Database Error!!", ex);
            }
        }
    }

    /* Upload the project's crash file */
    public final void uploadFile(String filePath, UploadFileCallback fileCallback, String information) {
        // Nothing is queued without a callback, since every outcome is reported through it. When
        // CrashReportBuilder returns null, this task reports nothing itself.
        if (fileCallback != null) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (!NetworkInfo.isConnected()) {
                        fileCallback.onFailed("Network is not connected!");
                    } else {
                        JSONObject crashInfo = CrashReportBuilder.build(filePath,
                                fileCallback, information);

                        if (crashInfo != null) {
                            String paras = crashInfo.toString();
                            // The key comes from the token and the file path, so the same file
                            // always gets the same key; it is RSA-encrypted before sending.
                            String key = CryptoUtil.md5OfConcat(XraySDK.getAgentConfig().getToken(), filePath);
                            byte[] aesByte = null;
                            try {
                                aesByte = UrlUtils.compress(paras);
                                aesByte = CryptoUtil.encrypt(aesByte, key);
                                key = RsaUtil.encrypt(key);
                            } catch (Exception e) {
                                Logger.logException("crash content AES failed!", e);
                                fileCallback.onFailed(e.getMessage());
                                return;
                            } catch (OutOfMemoryError e) {
                                Logger.error("OutOfMemoryError, " + e.getMessage());
                                fileCallback.onFailed(e.getMessage());
                                return;
                            }
                            if (key == null) {
                                fileCallback.onFailed("RSA encrypt failed");
                                return;
                            }
                            // One attempt through the log endpoint; unlike log uploads, there is
                            // no retry here.
                            boolean result = sendLog(aesByte, key);

                            if (result) {
                                fileCallback.onSuccess();
                            } else {
                                fileCallback.onFailed("upload file fail");
                            }
                        }
                    }
                }
            };
            uploadExecutor.execute(task);
        }
    }

    /* Clean up the task */
    protected final void cancelHarvest() {
        try {
            // Taking the lock first makes this wait for any harvest run in progress; clearing the
            // field afterwards makes isRunning return false.
            lock.lock();
            if (harvestFuture != null) {
                harvestFuture.cancel(true);
                harvestFuture = null;
            }
        } catch (Exception e) {
            Logger.logException("cancelPendingTasks Error!!", e);
        } finally {
            lock.unlock();
        }
    }

    /* Start data upload */
    public final void start() {
        // Refuses to start while the app is in the background or while a schedule already exists.
        if (AppState.isInBackground()) {
            Logger.warn("HarvestTimer: Attempting to start while app is in background");
        } else if (isRunning()) {
            Logger.warn("HarvestTimer: Attempting to start while already running");
        } else {
            // The first run is immediate and later ones follow every getInterval seconds, for
            // example at 0, 60 and 120 s for an interval of 60; a zero or negative interval makes
            // scheduleAtFixedRate throw.
            harvestFuture = harvestScheduler.scheduleAtFixedRate(this, 0, XraySDK.getAgentConfig().getInterval(),
                    TimeUnit.SECONDS);
        }
    }

    public final void stop() {
        if (!isRunning()) {
            Logger.warn("HarvestTimer: Attempting to stop when not running");
        } else {
            // After stopping, a later start schedules a fresh task on the same scheduler.
            cancelHarvest();
            Logger.warn("HarvestTimer: Stopped.");
        }
    }

    public final boolean isRunning() {
        // Reflects only start and stop; the field is not cleared if the scheduled task ends in any
        // other way.
        return harvestFuture != null;
    }

    @Override
    public final void run() {
        try {
            // All exceptions are swallowed, because the scheduler never runs a periodic task again
            // once it throws.
            lock.lock();
            runBackendUpload();
        } catch (Exception e) {
            // ignored
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sends one data array at once, behind the device header, without touching the database; the
     * result of sendWithRetry is ignored.
     */
    private class DirectSendTask implements Runnable {
        private JSONArray data;

        public DirectSendTask(final JSONArray data) {
            this.data = data;
        }

        @Override
        public void run() {
            JSONArray paras = new JSONArray();
            // Add head tag
            paras.put(DeviceInfo.getInstance().toJsonArray());
            // add data tag
            paras.put(data);
            Logger.info("send data directly!!!!" + paras.toString());
            byte[] result = compressArray(paras);
            try {
                sendWithRetry(result, null);
            } catch (Exception e) {
                Logger.logException("DirectThread Send Error!!", e);
            }
        }
    }
}
