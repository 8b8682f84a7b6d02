package com.baidu.xray.agent.crab;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import com.baidu.xray.agent.UploadFileCallback;
import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.collector.AppInfo;
import com.baidu.xray.agent.collector.TouchEventRecorder;
import com.baidu.xray.agent.collector.UrlRecorder;
import com.baidu.xray.agent.config.AgentConstants;
import com.baidu.xray.agent.crab.block.BlockThreshold;
import com.baidu.xray.agent.harvest.DataUploader;
import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.util.UrlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crash, exception, ANR and block reports. A report is a JSON file in XraySDK.FILE_PATH/xray_crab,
 * named "<type>_<time>_<n>.json" (type crash, exception, anr, block; native crash files start with
 * "native_"). A file is sent through DataUploader.uploadFile, with its type as the information,
 * and deleted once the server took it; until then it stays for the next start.
 */
public class CrashReporter {
    public static final String CRAB_DIR = "xray_crab";
    public static final String TYPE_CRASH = "crash";
    public static final String TYPE_EXCEPTION = "exception";
    public static final String TYPE_ANR = "anr";
    public static final String TYPE_BLOCK = "block";
    public static final String TYPE_NATIVE = "native";
    /**
     * How long an uncaught crash waits for its immediate upload before the process goes on dying.
     */
    private static final long UPLOAD_WAIT_MS = 5000;
    private static final String SAME_CRASH_PREFIX = "same_";

    /**
     * This number is appended to each file name so two reports stored in the same millisecond get
     * different names. It starts again at 0 in each process.
     */
    private static final AtomicInteger fileCount = new AtomicInteger(0);
    /**
     * Holds the paths now with DataUploader. A second upload of the same file is dropped until the
     * first one answers.
     */
    private static final Set<String> uploading = Collections.synchronizedSet(new HashSet<String>());

    /**
     * A point of the app's life (the end of an app session): records stored so far are sent when
     * CrabUtils allows it.
     */
    public static void appLife() {
        Context context = CrabUtils.getContext();
        if (context == null) {
            Logger.warn("appLife before start, no records sent.");
            return;
        }
        if (CrabUtils.shouldUploadRecord()) {
            uploadRecords(true, context);
        }
    }

    /**
     * Sends the native crash files already stored (none are written while the native handler is
     * the stand-in).
     */
    public static void initNativeCrash(Application application) {
        // application is not read.
        if (CrabUtils.shouldUploadRecord()) {
            uploadStored(true, true);
        }
    }

    public static void uploadCrash(Context context, Throwable cause) {
        // The crash is counted and stored even when it cannot be sent now. A later uploadRecords
        // or appLife sends it.
        File file = recordThrowable(TYPE_CRASH, Thread.currentThread(), cause);
        if (file != null && CrabUtils.shouldUploadRecord()) {
            upload(file, TYPE_CRASH, true, null);
        }
    }

    public static void uploadException(Context context, Throwable excep) {
        File file = recordThrowable(TYPE_EXCEPTION, Thread.currentThread(), excep);
        if (file != null && CrabUtils.shouldUploadRecord()) {
            upload(file, TYPE_EXCEPTION, true, null);
        }
    }

    /**
     * Sends every stored Java record (native crash files go through initNativeCrash). With
     * deleteUploaded, a file is removed once the server took it.
     */
    public static void uploadRecords(boolean deleteUploaded, Context context) {
        uploadStored(false, deleteUploaded);
    }

    private static void uploadStored(boolean nativeFiles, boolean deleteUploaded) {
        // This is null until XraySDK.FILE_PATH is set. listFiles also gives null while the
        // directory does not exist yet.
        File[] files = getCrabDir() == null ? null : getCrabDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            // The type is the name up to the first '_', so "crash_1_2.json" gives "crash".
            int end = name.indexOf('_');
            // Names with no '_', or starting with it, are skipped, and so are files of the other
            // kind, native or Java.
            if (end <= 0 || nativeFiles != name.startsWith(TYPE_NATIVE + "_")) {
                continue;
            }
            upload(file, name.substring(0, end), deleteUploaded, null);
        }
    }

    /**
     * The uncaught-exception path: stores the report and, when setUploadImmediately(true), sends it
     * and waits for the answer, as the process dies next.
     */
    public static void handleUncaughtCrash(Thread thread, Throwable cause) {
        File file = recordThrowable(TYPE_CRASH, thread, cause);
        // Without setUploadImmediately(true), the crash is only stored and goes out on a later
        // start.
        if (file != null && CrabUtils.getCrabConfig().isUploadImmediately() && CrabUtils.shouldUploadRecord()) {
            CountDownLatch done = new CountDownLatch(1);
            upload(file, TYPE_CRASH, true, done);
            try {
                // The wait lasts at most 5 s. upload counts the latch down on success, on failure
                // and on every early return, so a failed or skipped upload ends the wait early.
                done.await(UPLOAD_WAIT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Logger.warn("crash upload wait interrupted");
            }
        }
    }

    /**
     * An ANR: the main thread's stack when the watch tick did not run in time. Kept within the
     * daily ANR limit.
     */
    public static void recordAnr(String mainThreadStack) {
        // The count goes up before the limit check. With a limit of 10, the 11th ANR of a day is
        // counted but not recorded.
        int count = CrabUtils.addTodayCount(CrabUtils.COUNT_ANR);
        if (count > CrabUtils.getCrabConfig().getUploadLimitOfAnr()) {
            Logger.warn("ANR records today passed the limit, ANR not recorded: " + count);
            return;
        }
        JSONObject report = buildReport(TYPE_ANR, System.currentTimeMillis());
        try {
            // This records the main thread's name, not the name of the thread that noticed the
            // ANR.
            report.put("thread", Looper.getMainLooper().getThread().getName());
            report.put("stack", mainThreadStack);
        } catch (JSONException e) {
            Logger.logException("ANR report error", e);
        }
        storeAndMaybeUpload(TYPE_ANR, report);
    }

    /**
     * A main-looper dispatch that took longer than BlockThreshold.threshold, with the main-thread
     * stacks sampled while it ran (all of them with traceStackEnabled, else the last). Kept within
     * the daily block limit.
     */
    public static void recordBlock(long startTime, long costTime, List<String> stacks) {
        int count = CrabUtils.addTodayCount(CrabUtils.COUNT_BLOCK);
        if (count > CrabUtils.getCrabConfig().getUploadLimitOfBlock()) {
            Logger.warn("Block records today passed the limit, block not recorded: " + count);
            return;
        }
        JSONObject report = buildReport(TYPE_BLOCK, startTime);
        try {
            report.put("cost", costTime);
            report.put("threshold", BlockThreshold.threshold);
            // The last sample is always the "stack". An empty list gives "".
            report.put("stack", stacks.isEmpty() ? "" : stacks.get(stacks.size() - 1));
            if (CrabUtils.getCrabConfig().isTraceStackEnabled()) {
                report.put("traceStacks", new JSONArray(stacks));
            }
        } catch (JSONException e) {
            Logger.logException("block report error", e);
        }
        storeAndMaybeUpload(TYPE_BLOCK, report);
    }

    private static void storeAndMaybeUpload(String type, JSONObject report) {
        File file = storeRecord(type, report);
        if (file != null && CrabUtils.getCrabConfig().isUploadImmediately() && CrabUtils.shouldUploadRecord()) {
            upload(file, type, true, null);
        }
    }

    /**
     * Counts the throwable against today's limits (all of its type, and the same crash: same class
     * and first stack line) and stores its report when within them. Crashes past the exceed count
     * tell the OnCrashExceedListener. Returns the stored file, or null.
     */
    private static File recordThrowable(String type, Thread thread, Throwable cause) {
        CrabConfig config = CrabUtils.getCrabConfig();
        String errorLine = UrlUtils.getErrorLine(cause);
        // Crashes and exceptions keep separate daily counts but are both held to
        // getUploadLimitOfCrash.
        int count = CrabUtils.addTodayCount(TYPE_CRASH.equals(type) ? CrabUtils.COUNT_CRASH : CrabUtils.COUNT_EXCEPTION);
        // The key is "same_" plus the MD5 of the class name and the error line. The message is
        // left out, so the same fault with different messages counts together.
        int sameCount = CrabUtils.addTodayCount(SAME_CRASH_PREFIX
                + UrlUtils.md5String(cause.getClass().getName() + errorLine));
        if (TYPE_CRASH.equals(type)) {
            OnCrashExceedListener listener = config.getOnCrashExceedListener();
            // The listener is told before the limits are checked, so it also hears of crashes that
            // are then not stored.
            if (listener != null && count > config.getCrashExceedCount()) {
                listener.onCrashExceed(count);
            }
        }
        // This limit check comes before the same-crash check. A throwable dropped here has still
        // raised its same-crash count.
        if (count > config.getUploadLimitOfCrash()) {
            Logger.warn(type + " records today passed the limit, not recorded: " + count);
            return null;
        }
        if (sameCount > config.getUploadLimitOfSameCrash()) {
            Logger.warn("Same " + type + " today passed the limit, not recorded: " + sameCount);
            return null;
        }
        JSONObject report = buildReport(type, System.currentTimeMillis());
        try {
            report.put("thread", thread == null ? "" : thread.getName());
            report.put("errorType", cause.getClass().getName());
            // A throwable without a message gives the string "null".
            report.put("errorMsg", String.valueOf(cause.getMessage()));
            report.put("errorLine", errorLine);
            report.put("errorOriginalLine", UrlUtils.getErrorOriginalLine(cause));
            report.put("stack", UrlUtils.getStackTraceString(cause));
        } catch (JSONException e) {
            Logger.logException("crash report error", e);
        }
        return storeRecord(type, report);
    }

    /**
     * The part every report shares: time, app and user, custom KV, logcat lines and breadcrumbs.
     */
    private static JSONObject buildReport(String type, long time) {
        CrabConfig config = CrabUtils.getCrabConfig();
        JSONObject report = new JSONObject();
        try {
            report.put("type", type);
            report.put("time", time);
            report.put("timeStr", UrlUtils.formatTimestamp(time));
            report.put("sdkVN", XraySDK.SDK_VERSION);
            report.put("appVN", AppInfo.getVersionName());
            report.put("pid", Process.myPid());
            report.put("userId", XraySDK.getAgentConfig().getUserId());
            report.put("userName", XraySDK.getAgentConfig().getUserName());
            report.put("cuid", XraySDK.getAgentConfig().getCuid());
            report.put("channel", config.getChannel());
            report.put("page", AgentConstants.currentPage);
            // The map is copied first, and the copy is what the report is built from.
            report.put("customKV", new JSONObject(new HashMap<String, String>(config.getUsersCustomKV())));
            // This starts a logcat process for every report, which can take a moment.
            report.put("logcat", readLogcat(config.getLogcatLineCount()));
            report.put("behaviors", new JSONArray(TouchEventRecorder.getBehaviors()));
            report.put("pages", new JSONArray(UrlRecorder.getPages()));
        } catch (JSONException e) {
            Logger.logException("crash report error", e);
        }
        return report;
    }

    /**
     * The last lines of the log, where a logcat command exists; else none.
     */
    private static JSONArray readLogcat(int lineCount) {
        JSONArray lines = new JSONArray();
        if (lineCount <= 0) {
            return lines;
        }
        java.lang.Process process = null;
        try {
            // -d dumps the log and exits instead of following it. -t asks for only the last
            // lineCount lines.
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "threadtime",
                    "-t", String.valueOf(lineCount)});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            LinkedList<String> last = new LinkedList<String>();
            String line;
            while ((line = reader.readLine()) != null) {
                last.add(line);
                // Only the last lineCount lines are kept, even if logcat prints more than asked.
                if (last.size() > lineCount) {
                    last.removeFirst();
                }
            }
            reader.close();
            for (String s : last) {
                lines.put(s);
            }
        } catch (Exception e) {
            Logger.debug("logcat is not available: " + e.getMessage());
        } finally {
            if (process != null) {
                // destroy ends a logcat that is still running after an error during the read.
                process.destroy();
            }
        }
        return lines;
    }

    private static File getCrabDir() {
        if (XraySDK.FILE_PATH == null) {
            return null;
        }
        return new File(XraySDK.FILE_PATH, CRAB_DIR);
    }

    private static File storeRecord(String type, JSONObject report) {
        File dir = getCrabDir();
        if (dir == null) {
            Logger.error("FILE_PATH is not set, " + type + " report not stored.");
            return null;
        }
        // If the directory cannot be made, opening the stream below fails and null is returned.
        dir.mkdirs();
        // For example, the third report of a process gives "anr_<millis>_3.json".
        File file = new File(dir, type + "_" + System.currentTimeMillis() + "_" + fileCount.incrementAndGet() + ".json");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(report.toString().getBytes("UTF-8"));
            Logger.debug(type + " report stored: " + file.getAbsolutePath());
            // The file is returned before finally closes the stream. A failed close is only
            // logged, and the file is still returned.
            return file;
        } catch (Exception e) {
            Logger.logException("store " + type + " report error", e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Logger.logException("close report error", e);
                }
            }
        }
    }

    /**
     * Hands the file to DataUploader.uploadFile, once at a time. Without a running DataUploader
     * the file stays stored.
     */
    private static void upload(final File file, String type, final boolean deleteUploaded, final CountDownLatch done) {
        final String path = file.getAbsolutePath();
        DataUploader uploader = DataUploader.getInstance();
        // The latch is counted down on every early return, so handleUncaughtCrash does not wait
        // the full 5 s for nothing.
        if (uploader == null) {
            Logger.warn("DataUploader is not running, report stays stored: " + path);
            if (done != null) {
                done.countDown();
            }
            return;
        }
        // add gives false when this path is already being uploaded, and the second call then does
        // nothing.
        if (!uploading.add(path)) {
            if (done != null) {
                done.countDown();
            }
            return;
        }
        uploader.uploadFile(path, new UploadFileCallback() {
            @Override
            public void onSuccess() {
                // The path is freed before the delete, so a file whose delete fails can be sent
                // again later.
                uploading.remove(path);
                Logger.debug("report uploaded: " + path);
                if (deleteUploaded) {
                    file.delete();
                }
                if (done != null) {
                    done.countDown();
                }
            }

            @Override
            public void onFailed(String reason) {
                // The file stays, and its path is freed, so the next uploadRecords tries it again.
                uploading.remove(path);
                Logger.warn("report upload failed, kept for later: " + path + " " + reason);
                if (done != null) {
                    done.countDown();
                }
            }
        }, type);
    }
}
