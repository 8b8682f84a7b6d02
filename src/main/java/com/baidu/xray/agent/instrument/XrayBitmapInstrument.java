/*
 * Wraps each BitmapFactory decode overload so the real decoder runs, is timed in wall-clock
 * milliseconds, and the decoded bitmap's size in bytes is measured. Every wrapper then passes the
 * start time, duration, size and a label naming the decode family to setBitmapInfo. setBitmapInfo
 * packs them into an ActionRecord together with the last control event, the current page and the
 * calling thread, and inserts it into ApmDataCache under the key "bp". The bitmap is returned
 * unchanged, or null when decoding fails, so callers get the same result as from the plain
 * BitmapFactory call.
 */
package com.baidu.xray.agent.instrument;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Looper;
import android.util.TypedValue;

import com.baidu.xray.agent.config.AgentConstants;
import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.trace.ActionRecord;
import com.baidu.xray.agent.trace.ControlEvent;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.util.UUID;

/**
 * All members are static and nothing is kept between calls; each decode call produces exactly one
 * cache record.
 */
public class XrayBitmapInstrument {

    public static Bitmap decodeByteArray(byte[] data, int offset, int length) {
        long start = System.currentTimeMillis();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
        // The duration covers only the decode call itself; for example, a start of 5000 and an end
        // of 5035 give 35.
        long dur_bitmap = System.currentTimeMillis() - start;
        int bitmapLength = 0;
        if (null != bitmap) {
            // On API 19 (KITKAT) and later, getAllocationByteCount is used; it counts the whole
            // backing buffer and can exceed getByteCount when a larger bitmap's memory was reused.
            // Older releases only have getByteCount. For a 100x100 ARGB_8888 bitmap with no reuse,
            // both give 100*100*4 = 40000. A null bitmap leaves the size at 0, and the record is
            // still written.
            bitmapLength = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                    ? bitmap.getAllocationByteCount() : bitmap.getByteCount();
        }
        // Overloads of one family share a single label, so the record does not tell the Options
        // variant apart from the plain one.
        setBitmapInfo(start, dur_bitmap, bitmapLength, "decodeByteArray");
        return bitmap;
    }

    /**
     * Works like the plain overload but passes opts through. When opts asks only for bounds,
     * BitmapFactory returns null, so such calls are recorded with size 0.
     */
    public static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options opts) {
        long start = System.currentTimeMillis();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length, opts);
        long dur_bitmap = System.currentTimeMillis() - start;
        int bitmapLength = 0;
        if (null != bitmap) {
            bitmapLength = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                    ? bitmap.getAllocationByteCount() : bitmap.getByteCount();
        }
        setBitmapInfo(start, dur_bitmap, bitmapLength, "decodeByteArray");
        return bitmap;
    }

    public static Bitmap decodeFile(String pathName) {
        long start = System.currentTimeMillis();
        Bitmap bitmap = BitmapFactory.decodeFile(pathName);
        long dur_bitmap = System.currentTimeMillis() - start;
        int bitmapLength = 0;
        if (null != bitmap) {
            bitmapLength = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                    ? bitmap.getAllocationByteCount() : bitmap.getByteCount();
        }
        setBitmapInfo(start, dur_bitmap, bitmapLength, "decodeFile");
        return bitmap;
    }

    public static Bitmap decodeFile(String pathName, BitmapFactory.Options opts) {
        long start = System.currentTimeMillis();
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, opts);
        long dur_bitmap = System.currentTimeMillis() - start;
        int bitmapLength = 0;
        if (null != bitmap) {
            bitmapLength = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                    ? bitmap.getAllocationByteCount() : bitmap.getByteCount();
        }
        setBitmapInfo(start, dur_bitmap, bitmapLength, "decodeFile");
        return bitmap;
    }

    public static Bitmap decodeFileDescriptor(FileDescriptor fd) {
        long start = System.currentTimeMillis();
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd);
        long dur_bitmap = System.currentTimeMillis() - start;
        int bitmapLength = 0;
        if (null != bitmap) {
            bitmapLength = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                    ? bitmap.getAllocationByteCount() : bitmap.getByteCount();
        }
        setBitmapInfo(start, dur_bitmap, bitmapLength, "decodeFileDescriptor");
        return bitmap;
    }

    public static Bitmap decodeFileDescriptor(FileDescriptor fd, Rect outPadding, BitmapFactory.Options opts) {
        long start = System.currentTimeMillis();
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, outPadding, opts);
        long dur_bitmap = System.currentTimeMillis() - start;
        int bitmapLength = 0;
        if (null != bitmap) {
            bitmapLength = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                    ? bitmap.getAllocationByteCount() : bitmap.getByteCount();
        }
        setBitmapInfo(start, dur_bitmap, bitmapLength, "decodeFileDescriptor");
        return bitmap;
    }

    public static Bitmap decodeResource(Resources res, int id) {
        long start = System.currentTimeMillis();
        Bitmap bitmap = BitmapFactory.decodeResource(res, id);
        long dur_bitmap = System.currentTimeMillis() - start;
        int bitmapLength = 0;
        if (null != bitmap) {
            bitmapLength = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                    ? bitmap.getAllocationByteCount() : bitmap.getByteCount();
        }
        // Only this overload logs size and duration before recording; the record itself is built
        // the same way as in the others.
        Logger.debug("bitmapLength -> " + bitmapLength + "; dur_bitmap -> " + dur_bitmap);
        setBitmapInfo(start, dur_bitmap, bitmapLength, "decodeResource");
        return bitmap;
    }

    public static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options opts) {
        long start = System.currentTimeMillis();
        Bitmap bitmap = BitmapFactory.decodeResource(res, id, opts);
        long dur_bitmap = System.currentTimeMillis() - start;
        int bitmapLength = 0;
        if (null != bitmap) {
            bitmapLength = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                    ? bitmap.getAllocationByteCount() : bitmap.getByteCount();
        }
        setBitmapInfo(start, dur_bitmap, bitmapLength, "decodeResource");
        return bitmap;
    }

    /**
     * The TypedValue and padding are forwarded untouched; only the call is measured and recorded
     * under its own label.
     */
    public static Bitmap decodeResourceStream(Resources res, TypedValue value, InputStream is, Rect pad,
                                              BitmapFactory.Options opts) {
        long start = System.currentTimeMillis();
        Bitmap bitmap = BitmapFactory.decodeResourceStream(res, value, is, pad, opts);
        long dur_bitmap = System.currentTimeMillis() - start;
        int bitmapLength = 0;
        if (null != bitmap) {
            bitmapLength = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                    ? bitmap.getAllocationByteCount() : bitmap.getByteCount();
        }
        setBitmapInfo(start, dur_bitmap, bitmapLength, "decodeResourceStream");
        return bitmap;
    }

    public static Bitmap decodeStream(InputStream is) {
        long start = System.currentTimeMillis();
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        long dur_bitmap = System.currentTimeMillis() - start;
        int bitmapLength = 0;
        if (null != bitmap) {
            bitmapLength = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                    ? bitmap.getAllocationByteCount() : bitmap.getByteCount();
        }
        setBitmapInfo(start, dur_bitmap, bitmapLength, "decodeStream");
        return bitmap;
    }

    public static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        long start = System.currentTimeMillis();
        Bitmap bitmap = BitmapFactory.decodeStream(is, outPadding, opts);
        long dur_bitmap = System.currentTimeMillis() - start;
        int bitmapLength = 0;
        if (null != bitmap) {
            bitmapLength = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                    ? bitmap.getAllocationByteCount() : bitmap.getByteCount();
        }
        setBitmapInfo(start, dur_bitmap, bitmapLength, "decodeStream");
        Logger.debug("decodeStream: dataLength=" + bitmapLength);
        return bitmap;
    }

    /**
     * Reuses ActionRecord's generic fields for a decode measurement. timestamp holds the decode
     * start, touchX the duration in ms, status the byte size and extra the label. eventName gets a
     * fresh random UUID, so each record has its own id.
     */
    private static void setBitmapInfo(long start, long duration, int bitmapLength, String methodName) {
        ActionRecord record = new ActionRecord();
        record.setTimestamp(start);
        record.setTouchX(duration);
        record.setStatus(bitmapLength);
        record.setExtra(methodName);
        record.setEventName(UUID.randomUUID().toString());
        // ControlEvent.lastEvent and AgentConstants.currentPage are static values read when the
        // record is built. The record is therefore tied to whatever event and page were current
        // when the decode finished, on whichever thread ran it.
        record.setTarget(ControlEvent.lastEvent);
        record.setPage(AgentConstants.currentPage);
        Thread thread = Thread.currentThread();
        Logger.debug("ThreadId: " + thread.getId());
        // decodes on the main thread are recorded with thread id 0
        record.setTouchY(Looper.myLooper() == Looper.getMainLooper() ? 0 : thread.getId());
        // Decode records go under "bp"; the HTTP error path in this package uses "er", which keeps
        // the two kinds apart in ApmDataCache.
        ApmDataCache.insertCache(record, "bp");
    }

}
