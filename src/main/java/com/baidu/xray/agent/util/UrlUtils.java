/*
 * Collects static helpers for the agent: raw-deflate compression, timestamp, size and date
 * formatting, reading a file into memory with a failure callback, MD5 hex digests, host extraction
 * from URLs, choosing a telling stack frame from a throwable, and listing running processes. Most
 * methods keep no state; formatTimestamp shares one lazily built formatter under the class lock,
 * and getRunningProcesses keeps a short-lived snapshot guarded by synchronizing on the cached
 * list. Most errors are printed and mapped to fallbacks such as null, "N/A" or an empty string
 * instead of being thrown.
 */
package com.baidu.xray.agent.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.xray.agent.UploadFileCallback;
import com.baidu.xray.agent.collector.AppInfo;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class UrlUtils{
    /**
     * Created on first use; only formatTimestamp touches it, and that method is synchronized
     * because SimpleDateFormat is not thread-safe.
     */
    private static SimpleDateFormat dateFormat = null;
    private static final String SHORT_T = "MM-dd HH:mm:ss";
    /**
     * Last process snapshot; the list object is also the lock for itself and lastProcessQueryTime,
     * so it is cleared and refilled in place, not reassigned.
     */
    private static List<RunningAppProcessInfo> cachedProcesses
            = new ArrayList<RunningAppProcessInfo>();
    /**
     * Zero makes the first getRunningProcesses call query the system.
     */
    private static long lastProcessQueryTime = 0;

    public static byte[] compress(String str) throws IOException {
        // Null or empty input returns null, not an empty array.
        if (str == null || str.length() == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // nowrap true emits raw deflate data without zlib header or checksum, so the reader must
        // inflate with nowrap as well.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        DeflaterOutputStream deflaterOut = new DeflaterOutputStream(out, deflater);
        deflaterOut.write(str.getBytes("UTF-8"));
        // close finishes the stream and writes the remaining compressed bytes, so it must run
        // before toByteArray; end then frees the Deflater's native memory, which closing a stream
        // built on a supplied Deflater does not do.
        deflaterOut.close();
        deflater.end();
        return out.toByteArray();
    }

    public static synchronized String formatTimestamp(long timestamp) {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        }
        return dateFormat.format(new Date(timestamp));
    }

    /**
     * Uses decimal units and truncates to one decimal: 1,234,567 gives 1234567 / 100000 = 12, then
     * 12 / 10 = "1.2M"; 1,990,000 gives "1.9M", not 2.0. Values below 1000, and every negative
     * value, come back in bytes, e.g. "999B".
     */
    public static String formatBytes(long bytes) {
        if (bytes / 1000000000L > 0) {
            return ((float) (bytes / 100000000L) / 10) + "G";
        }

        if (bytes / 1000000L > 0) {
            return ((float) (bytes / 100000L) / 10) + "M";
        }

        if (bytes / 1000L > 0) {
            return ((float) (bytes / 100L) / 10) + "K";
        }

        return bytes + "B";
    }

    public static String formatDate(Date date) {
        // A new formatter per call, so no locking is needed; the output omits year and
        // milliseconds.
        SimpleDateFormat format = new SimpleDateFormat(
                SHORT_T);
        return format.format(date);
    }

    /**
     * 获取目标路径文件的字节数组
     *
     * @param filepath 文件地址
     * @param callback 文件读取结果回调
     * @return 返回文件字节数组, 若读取失败, 则为null
     */
    public static byte[] readFileBytes(String filepath, UploadFileCallback callback) {
        byte[] bytes = null;
        File file = new File(filepath);
        // Checks run in the order existence, directory, readability; each failure calls onFailed
        // and returns null, so callback must be non-null on these paths. Success does not call the
        // callback.
        if (!file.exists()) {
            callback.onFailed("Read error! File is not exist!");
            return null;
        }

        if (file.isDirectory()) {
            callback.onFailed("Read error! Filepath isDirectory!");
            return null;
        }

        if (!file.canRead()) {
            callback.onFailed("Read error! File can not be read!");
            return null;
        }

        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;
        try {
            fis = new FileInputStream(file);
            // Copies in 1000-byte chunks until read returns -1, so the whole file must fit in
            // memory.
            bos = new ByteArrayOutputStream(1000);
            int len;
            byte[] buffer = new byte[1000];
            while ((len = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            fis.close();
            bos.close();
            bytes = bos.toByteArray();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            callback.onFailed(e.getMessage());
        } catch (OutOfMemoryError e) {
            Logger.warn("Attention! GetFileByte OutOfMemoryError!");
            callback.onFailed("Read OutOfMemoryError! " + e.getMessage());
        } finally {
            // Closes again for the exception paths; a second close on these streams has no effect.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
        return bytes;
    }

    public static String md5String(String data) {
        String md5 = "N/A";
        // Null or empty input returns "N/A" before any digest work.
        if (TextUtils.isEmpty(data)) {
            return md5;
        }
        // 摘要计算失败时返回原字符串
        md5 = data;
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(data.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (UnsupportedEncodingException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        if (digest != null) {
            try {
                byte[] b = digest.digest();

                StringBuffer sb = new StringBuffer();
                // Each byte is masked to 0..255 and padded to two hex digits, so 0x0A becomes "0a"
                // and a 16-byte MD5 digest gives 32 characters.
                for (int j = 0; j < b.length; j++) {
                    if (Integer.toHexString(b[j] & 0xFF).length() == 1) {
                        sb.append("0").append(Integer.toHexString(b[j] & 0xFF));
                    } else {
                        sb.append(Integer.toHexString(b[j] & 0xFF));
                    }
                }
                md5 = sb.toString();
            } catch (Exception e) {
            }
        }

        return md5;
    }

    public static String extractHost(String url) {
        String fullUrl = url;
        if (fullUrl != null) {
            if (!(fullUrl.toLowerCase().startsWith("http://")
                    || fullUrl.toLowerCase().startsWith("https://"))) {
                fullUrl = "http://" + fullUrl;
            }
        }

        String domain = "";
        if (fullUrl != null) {
            Pattern p = Pattern.compile("://[^/]+");
            Matcher m = p.matcher(fullUrl);
            if (m.find()) {
                domain = m.group().substring(3);
            }
            if (domain.trim().indexOf("?") >= 0) {
                domain = domain.substring(0, domain.indexOf("?"));
            }
            if (domain.trim().indexOf(":") >= 0) {
                domain = domain.substring(0, domain.indexOf(":"));
            }
        }
        return domain;
    }

    public static String md5Bytes(byte[] data) {
        // Same hex encoding as md5String, but a failed digest leaves "N/A" instead of returning
        // the input.
        String md5 = "N/A";
        if (null == data || data.length == 0)
            return md5;
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(data);
        } catch (NoSuchAlgorithmException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        if (digest != null) {
            try {
                byte[] b = digest.digest();

                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < b.length; j++) {
                    if (Integer.toHexString(b[j] & 0xFF).length() == 1) {
                        sb.append("0").append(Integer.toHexString(b[j] & 0xFF));
                    } else {
                        sb.append(Integer.toHexString(b[j] & 0xFF));
                    }
                }
                md5 = sb.toString();
            } catch (Exception e) {
            }
        }

        return md5;
    }

    /**
     * 获取yyyyMMdd格式时间
     *
     * @return yyyyMMdd
     */
    public static String getTodayDate() {
        // Uses the device's default time zone and locale, like the other formatting methods here.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    /**
     * 获取yyyy-MM-dd HH:mm:ss格式时间
     *
     * @return yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    /**
     * 获取前七天日期
     *
     * @return yyyyMMdd
     */
    public static String[] getRecentDates() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String dates[] = new String[7];
        // i runs from 1 to 7, so index 0 is yesterday and index 6 is seven days ago, with today
        // excluded; a fresh Calendar each pass keeps the offsets from adding up.
        for (int i = 1; i < 8; i++) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -i);
            dates[i - 1] = sdf.format(calendar.getTime());
        }
        return dates;
    }

    /**
     * 返回异常栈调用信息.
     *
     * @param th 异常类
     * @return 返回异常栈信息
     */
    public static String getStackTraceString(Throwable th) {
        return Log.getStackTraceString(th);
    }

    /**
     * 检测指定权限是否具备
     *
     * @param context    应用上下文
     * @param permission 权限定义
     */
    public static boolean hasPermission(Context context, String permission) {
        PackageManager packageMgr = context.getPackageManager();
        boolean isAllow = false;
        try {
            // Checks the permission for this app's own package; a RuntimeException from the
            // package manager counts as not granted.
            int permissionCode = packageMgr.checkPermission(permission,
                    context.getPackageName());
            isAllow = (permissionCode == PackageManager.PERMISSION_GRANTED);
        } catch (RuntimeException e) {
            isAllow = false;
        }
        return isAllow;
    }

    /**
     * 获取异常第一行调用
     *
     * @param thr 异常
     * @return 第一行堆栈信息
     */
    public static String getErrorLine(Throwable thr) {
        // Null gives an empty string, a throwable with no frames gives "N/A", and otherwise the
        // top frame's text is returned.
        if (thr == null) {
            Logger.warn("getErrorLine thr is null.");
            return "";
        }
        StackTraceElement[] stacks = thr.getStackTrace();
        String errLine;
        if (stacks.length > 0) {
            errLine = stacks[0].toString();
        } else {
            errLine = "N/A";
        }
        return errLine;
    }

    /**
     * 获取寻找异常第一行调用
     *
     * @param thr 异常
     * @return 第一行堆栈信息
     */
    public static String getErrorOriginalLine(Throwable thr) {
        if (thr == null) {
            Logger.warn("getErrorOriginalLine thr is null.");
            return "";
        }
        // Walks getCause down to the deepest cause, then returns the first frame whose class name
        // contains the app's package name, so the line points into app code rather than library
        // code; with no match it falls back to the top frame or "N/A". errLine first holds the
        // package name and is then reused for the result.
        Throwable rootCause = thr;
        while (rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
        }
        StackTraceElement[] stacks = rootCause.getStackTrace();
        String errLine = AppInfo.getPackageName();
        String originalLine;
        for (int i = 0; i < stacks.length; i++) {
            String className = stacks[i].getClassName();
            if (className.contains(errLine)) {
                originalLine = stacks[i].toString();
                return originalLine;
            }
        }
        if (stacks.length > 0) {
            errLine = stacks[0].toString();
        } else {
            errLine = "N/A";
        }
        return errLine;
    }

    public static List<RunningAppProcessInfo> getRunningProcesses(Context context) {
        List<ActivityManager.RunningServiceInfo> runningServiceInfos;
        // A new list copied from the cache is returned, so callers can change it without touching
        // the cache or other callers.
        List<RunningAppProcessInfo> result = new ArrayList<RunningAppProcessInfo>();
        long lastDuration;
        synchronized (cachedProcesses) {
            long now = System.currentTimeMillis();
            lastDuration = now - lastProcessQueryTime;
            // Caching times in two seconds
            if (lastDuration > (3000 / 1500) * 1000 || cachedProcesses == null) {
                cachedProcesses.clear();
                ActivityManager manager = (ActivityManager) context.getSystemService(
                        Context.ACTIVITY_SERVICE);
                // From Lollipop on, entries are built from running services (up to 500), one per
                // process name; the first service seen for a name supplies pid and uid, and
                // pkgList comes from the packages of that uid.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Map<String, RunningAppProcessInfo> uniqueProcNameMap
                            = new HashMap<String, RunningAppProcessInfo>();
                    try {
                        runningServiceInfos = manager.getRunningServices(500);
                    } catch (Throwable e) {
                        ThrowableExtension.printStackTrace(e);
                        runningServiceInfos = null;
                    }
                    if (runningServiceInfos != null) {
                        for (ActivityManager.RunningServiceInfo runningServiceInfo :
                                runningServiceInfos) {
                            final String processName = runningServiceInfo.process;
                            if (!uniqueProcNameMap.containsKey(processName)) {
                                try {
                                    RunningAppProcessInfo siProc =
                                            new RunningAppProcessInfo(processName,
                                                    runningServiceInfo.pid, null);

                                    siProc.uid = runningServiceInfo.uid;
                                    siProc.pkgList = context.getPackageManager()
                                            .getPackagesForUid(runningServiceInfo.uid);
                                    uniqueProcNameMap.put(processName, siProc);
                                } catch (RuntimeException e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        }
                    }
                    if (uniqueProcNameMap.values().size() > 0) {
                        cachedProcesses.addAll(uniqueProcNameMap.values());
                    }
                } else {
                    // Older releases take the list from ActivityManager directly; a failure leaves
                    // the cache empty.
                    List<RunningAppProcessInfo> runningAppProcessInfos = null;
                    try {
                        runningAppProcessInfos = manager.getRunningAppProcesses();
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }

                    if (runningAppProcessInfos != null && runningAppProcessInfos.size() > 0) {
                        cachedProcesses.addAll(runningAppProcessInfos);
                    }
                }
                // Stamped even when nothing was found, so an empty result is also reused for the
                // next two seconds.
                lastProcessQueryTime = now;
            }
            result.addAll(cachedProcesses);
        }
        return result;
    }
}
