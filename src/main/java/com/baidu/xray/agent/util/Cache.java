/*
 * Keeps a bounded in-memory list of records that drops its oldest entry when full, or, through
 * addAndFlush, first hands all records to DataUploader as one JSON array tagged with eventType and
 * then empties itself.
 */
package com.baidu.xray.agent.util;

import java.util.LinkedList;

import org.json.JSONArray;

import com.baidu.xray.agent.harvest.DataUploader;

public class Cache<E> extends LinkedList<E> {
    private final int maxSize;

    /**
     * Set to -1 when the one-argument constructor is used.
     */
    private final int eventType; // 数据类型

    public Cache(int maxSize) {
        this(maxSize, -1);
    }

    public Cache(int maxSize, int eventType) {
        this.maxSize = maxSize;
        this.eventType = eventType;
    }

    /**
     * Both add overloads remove the head before inserting once size equals maxSize, so the list
     * never grows past maxSize.
     */
    @Override
    public void add(int i, E element) {
        if (size() == maxSize)
            removeFirst();
        super.add(i, element);
    }

    @Override
    public boolean add(E element) {
        if (size() == maxSize)
            removeFirst();
        return super.add(element);
    }

    /**
     * Flushes before adding when full, so a record is evicted only if the upload threw; then the
     * plain add drops the oldest.
     */
    public synchronized boolean addAndFlush(E element) {
        Logger.info("插入一条数据到内存...");
        if (size() >= maxSize) {
            flush();
        }
        return add(element);
    }

    public synchronized void flush() {
        if (size() == 0) {
            Logger.info("缓存数据为空！！！");
            return;
        }
        Logger.info("插入数据库操作...size = " + size());
        long currentTime = System.currentTimeMillis();
        try {
            JSONArray jsonArray = new JSONArray(this);
            DataUploader.getInstance().saveData(jsonArray, currentTime, eventType);
            // Runs only after saveData returns; on an exception the records stay for the next
            // flush.
            clear();
        } catch (Exception e) {
            Logger.error("insert database error!!!!!", e);
        }

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (E e : this) {
            sb.append(e.toString());
        }
        return sb.toString();
    }
}
