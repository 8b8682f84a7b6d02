/*
 * Reads and writes the events and logs tables through EventDatabaseHelper. open() must run first.
 * If it fails, database stays null: the methods that check for null do nothing, and the others
 * throw inside their own try blocks and return empty results. clearTable has no such guard.
 * eventType 0 selects events and 1 selects logs. For queries, any other value falls back to
 * events, but insert ignores it. Each insert into logs also deletes logs older than the configured
 * ANR period. Only insert is synchronized.
 */
package com.baidu.xray.agent.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * EventStore
 *
 */
public class EventStore {

    private SQLiteDatabase database;
    private EventDatabaseHelper dbHelper;
    /**
     * This order matches the positions readEntry reads (0, 1, 2).
     */
    private String[] columns = new String[]{"_id", "event", "timestamp"};

    /**
     * 构造方法
     *
     * @param context
     *            上下文
     */
    public EventStore(Context context) {
        dbHelper = new EventDatabaseHelper(context);
    }

    /**
     * Reads by column position, so the cursor must return _id, event and timestamp in that order,
     * as both columns and select * on these tables do.
     */
    private EventEntry readEntry(Cursor cursor) {
        EventEntry entry = new EventEntry();
        entry.setRowId(cursor.getLong(0));
        entry.setEvent(cursor.getString(1));
        entry.setTimestamp(cursor.getLong(2));
        return entry;
    }

    /**
     * Inserts a row, then reads it back by its new _id so the stored values are returned. Returns
     * null if the store is not open or if any step throws.
     */
    private EventEntry insertEvent(String event, long timestamp) {
        EventEntry newEntry = null;
        Cursor cursor = null;
        try {
            if (database != null) {
                ContentValues values = new ContentValues();
                values.put("event", event);
                values.put("timestamp", timestamp);
                long insertId = database.insert("events", null, values);
                cursor = database.query("events", columns, "_id = " + insertId,
                        null, null, null, null);
                cursor.moveToFirst();
                newEntry = readEntry(cursor);

            }
        } catch (Exception e) {
            Logger.exception("[insertInExecutors]", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return newEntry;
    }

    /**
     * Same as insertEvent, for the logs table.
     */
    private EventEntry insertLog(String event, long timestamp) {
        EventEntry newEntry = null;
        Cursor cursor = null;
        try {
            if (database != null) {
                ContentValues values = new ContentValues();
                values.put("event", event);
                values.put("timestamp", timestamp);
                long insertId = database.insert("logs", null, values);
                cursor = database.query("logs", columns, "_id = " + insertId,
                        null, null, null, null);
                cursor.moveToFirst();
                newEntry = readEntry(cursor);
            }
        } catch (Exception e) {
            Logger.exception("[insertLogInExecutors]", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return newEntry;
    }

    /**
     * 清除event内容
     *
     */
    public void clearTable(int eventType) {
        // No null check or catch: calling this before a successful open() throws, and an unknown
        // type clears events.
        String sqlDeleteEvents = "DELETE FROM " + getTableName(eventType);
        database.execSQL(sqlDeleteEvents);
        Logger.info("表单数据清除成功！");
    }

    /**
     * 从db查询数据
     *
     * @param limit 最大
     * @return 数据
     */
    public List<EventEntry> queryEvents(int limit, int eventType) {
        Cursor cursor = null;
        List<EventEntry> events = new ArrayList<EventEntry>();
        try {
            // Oldest rows first, at most limit rows.
            String selection = "select * from " + getTableName(eventType)
                    + " order by timestamp ASC limit " + limit;
            cursor = database.rawQuery(selection, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                events.add(readEntry(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.exception("[getEvents]", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return events;
    }

    /**
     * 插入数据
     *
     * @param event
     *            event
     * @param timestamp
     *            时间戳
     */
    public synchronized void insert(String event, long timestamp, int eventType) {
        try {
            switch (eventType) {
                case 0: // events table
                    insertEvent(event, timestamp);
                    break;
                case 1: // logs table
                    insertLog(event, timestamp);
                    // Multiplies the ANR period by 3,600,000, treating it as hours. For a period
                    // of 24, logs with timestamps more than 86,400,000 ms old are deleted.
                    deleteOldEvents(System.currentTimeMillis() - XraySDK.getAgentConfig().getAnrPeriod() * 60 *
                            60 * 1000, 1);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.exception("[insert]", e);
        }
    }

    /**
     * 删除过期数据
     *
     */
    public boolean deleteOldEvents(long time, int eventType) {
        // Deletes rows whose timestamp is strictly below time. Returns true whenever the delete
        // ran, even if no rows matched, and false if the store is not open or the delete threw.
        boolean success = false;
        if (database != null) {
            String sqlClause = "timestamp < " + time;
            try {
                int deleted = database.delete(getTableName(eventType), sqlClause, new String[]{});
                Logger.debug("delete old data 1 dag before, data nums = "
                        + deleted);
                success = true;
            } catch (Exception e) {
                Logger.exception("[deleteCommentsByTime]", e);
            }
        }
        return success;
    }

    /**
     * Type 1 maps to logs; 0 and every other value map to events.
     */
    private String getTableName(int eventType) {
        String tableName = null;
        switch (eventType) {
            case 0:
                tableName = "events";
                break;
            case 1:
                tableName = "logs";
                break;
            default:
                tableName = "events";
                break;
        }
        return tableName;
    }

    /**
     * Every log row, newest first, with no limit; empty if the store is unopened or the query
     * fails.
     */
    public List<EventEntry> getAllLogs() {
        Cursor cursor = null;
        List<EventEntry> events = new ArrayList<EventEntry>();
        try {
            String selection = "select * from logs order by timestamp DESC";
            cursor = database.rawQuery(selection, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                events.add(readEntry(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.exception("[getAllEvents]", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return events;
    }

    /**
     * 绑定数据库
     */
    public void open() {
        try {
            // On SQLException, database is set to null, and the null-checking methods turn into
            // no-ops.
            database = dbHelper.getWritableDatabase();
        } catch (SQLException e) {
            database = null;
        }
    }

    /**
     * Deletes every events row with _id up to and including id, not just that row; the logs table
     * is not touched.
     */
    public void deleteEventsById(long id) {
        if (database != null) {
            try {
                String sqlClause = "_id" + "<=  " + id;
                int deleted = database.delete("events", sqlClause, new String[]{});
                // The number logged here is the count of deleted rows.
                Logger.info("删除数据成功，id=" + deleted);
            } catch (Exception e) {
                Logger.exception("deleteCommentsById", e);
            }
        }
    }

    /**
     * 获取event表单的记录数
     */
    public int getCount(int eventType) {
        // Row count of the chosen table; 0 if the store is unopened or the query fails.
        Cursor cursor = null;
        int count = 0;
        try {
            String selection = "select COUNT(_id) FROM " + getTableName(eventType);
            cursor = database.rawQuery(selection, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Logger.exception("[getEventsCount]", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }
}
