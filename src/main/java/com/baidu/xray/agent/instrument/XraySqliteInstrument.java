/*
 * Wraps SQLiteDatabase calls in static methods that take the database as their first argument, run
 * the real call, time it and record it as an EventRecord. Each write or query method first builds
 * a readable SQL string from its arguments, then takes a wall-clock time on each side of the
 * database call. It then passes the start time, cost, a type label, a byte total and the SQL text
 * to setSqlInfo. setSqlInfo adds the shared static values ControlEvent.lastEvent and
 * AgentConstants.dataType and stores the record in ApmDataCache. Insert, replace and update
 * methods derive the byte total from their ContentValues through getContentValuesLength, execSQL
 * uses the statement's byte length, and delete and query methods record 0.
 */
package com.baidu.xray.agent.instrument;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Looper;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.baidu.xray.agent.config.AgentConstants;
import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.events.EventRecord;
import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.trace.ControlEvent;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * This class writes SQLite-related data
 */
@SuppressLint("NewApi")
public class XraySqliteInstrument {
    /**
     * Index into CONFLICT_VALUES for the entry that adds no conflict keyword; 0 matches
     * SQLiteDatabase.CONFLICT_NONE.
     */
    public static final int CONFLICT_NONE = 0;

    /**
     * Index of the OR REPLACE entry; the array order follows SQLiteDatabase's CONFLICT_ constants
     * 0 to 5, so a conflictAlgorithm value can index it directly.
     */
    public static final int CONFLICT_REPLACE = 5;

    /**
     * The member array element stores the wording of different conflict solutions
     */
    private static final String[] CONFLICT_VALUES = new String[] {
            "", " OR ROLLBACK ", " OR ABORT ", " OR FAIL ", " OR IGNORE ", " OR REPLACE "
    };

    /**
     * Charset name used for every byte count here; Java accepts it as an alias of UTF-8.
     */
    private static final String SQL_CHARSET = "utf8";

    /**
     * Runs db.delete and records it with a byte total of 0. The text is built from table and
     * whereClause only, so whereArgs stay as ? placeholders: table notes with whereClause id=?
     * gives DELETE FROM notes WHERE id=?.
     */
    public static int delete(SQLiteDatabase db, String table, String whereClause, String[] whereArgs) {
        StringBuilder sql = new StringBuilder(64);
        sql.append("DELETE FROM ")
           .append(table)
           .append(!TextUtils.isEmpty(whereClause) ? " WHERE " + whereClause : "");
        // The timestamps bracket only the database call, so building the text is not part of the
        // cost. If db.delete throws, setSqlInfo is never reached and no record is stored.
        long start = System.currentTimeMillis();
        int returnVal = db.delete(table, whereClause, whereArgs);
        long end = System.currentTimeMillis();
        setSqlInfo(start, end - start, "delete", 0, sql.toString());
        return returnVal;
    }

    /**
     * Executes the statement, then records it with total set to the UTF-8 byte length of the SQL
     * text; DROP TABLE t gives 12.
     */
    public static void execSQL(SQLiteDatabase db, String sql) {
        long start = System.currentTimeMillis();
        db.execSQL(sql);
        long end = System.currentTimeMillis();
        int total = 0;
        try {
            // total stays 0 when sql is null, and the null text is passed on to setSqlInfo.
            if (sql != null) {
                total = sql.getBytes(SQL_CHARSET).length;
            }
        } catch (UnsupportedEncodingException e) {
            // it won't happen.
        }
        setSqlInfo(start, end - start, "execSQL", total, sql);
    }

    /**
     * Same as the one-argument form; bindArgs go only to the database, so the text and byte count
     * cover the statement with its placeholders.
     */
    public static void execSQL(SQLiteDatabase db, String sql, Object[] bindArgs) {
        long start = System.currentTimeMillis();
        db.execSQL(sql, bindArgs);
        long end = System.currentTimeMillis();
        int total = 0;
        try {
            if (sql != null) {
                total = sql.getBytes(SQL_CHARSET).length;
            }
        } catch (UnsupportedEncodingException e) {
            // it won't happen.
        }
        setSqlInfo(start, end - start, "execSQL", total, sql);
    }

    /**
     * Estimates the payload size of a ContentValues by summing a per-value byte count over all
     * keys; null values yields 0. Example: name=héllo (6 UTF-8 bytes) and age=30 as Integer gives
     * 6 + 4 = 10.
     */
    private static long getContentValuesLength(ContentValues values) {
        long length = 0;
        if (values == null)
            return length;
        for (String key : values.keySet()) {
            Object value = values.get(key);
            if (value == null) { // If null value then count as 0
                continue;
            }
            // Strings count their encoded bytes; if encoding fails the stack trace is printed and
            // that value adds nothing.
            if (value instanceof String) {
                try {
                    length += ((String) value).getBytes(SQL_CHARSET).length;
                } catch (UnsupportedEncodingException exp) {
                    ThrowableExtension.printStackTrace(exp);
                }
            } else if (value instanceof byte[]) {
                length += ((byte[]) value).length;
            } else if (value instanceof Byte || value instanceof Boolean) {
                length += 1;
            } else if (value instanceof Short) {
                length += 2;
            } else if (value instanceof Integer || value instanceof Float) {
                length += 4;
            } else if (value instanceof Long || value instanceof Double) {
                length += 8;
            }

        }
        return length;
    }

    /**
     * Mirrors db.insert and records the call with a reconstructed INSERT text and the values' byte
     * total.
     */
    public static long insert(SQLiteDatabase db, String table, String nullColumnHack, ContentValues initialValues) {
        StringBuilder sb = new StringBuilder();
        // size is 0 for both null and empty values, and either case takes the nullColumnHack
        // branch below.
        int size = (initialValues != null && initialValues.size() > 0) ? initialValues.size() : 0;
        sb.append("INSERT");
        if (CONFLICT_VALUES.length > 0) {
            // CONFLICT_NONE selects the entry with no conflict keyword, so the text reads INSERT
            // INTO.
            sb.append(CONFLICT_VALUES[CONFLICT_NONE]);
        }
        sb.append(" INTO ");
        sb.append(table);
        sb.append('(');
        if (size > 0) {
            int i = 0;
            Object[] bindArgs = new Object[size];
            if (initialValues != null) {
                // Columns are written in keySet iteration order, and bindArgs keeps the values in
                // that same order so the VALUES list lines up with the column list.
                for (String colName : initialValues.keySet()) {

                    sb.append((i > 0) ? "," : "");
                    sb.append(colName);
                    bindArgs[i++] = initialValues.get(colName);
                    Logger.debug("sqlLite insert : key = " + colName + " ,value =  " + initialValues.get(colName));
                }
            }
            sb.append(')');
            sb.append(" VALUES (");
            for (i = 0; i < size; i++) {
                sb.append((i > 0) ? "," : "");
                // Values are appended through their string form without quoting, so name=bob,
                // age=3 gives INSERT INTO t(name,age) VALUES (bob,3); a null value prints as null.
                sb.append(bindArgs[i]);
            }
        } else {
            // With no values the text names only nullColumnHack with a NULL value, e.g. INSERT
            // INTO notes(body) VALUES (NULL).
            sb.append(nullColumnHack + ") VALUES (NULL");
        }
        sb.append(')');
        long start = System.currentTimeMillis();
        // The real insert gets the caller's original arguments; the built text is only recorded
        // and is never executed.
        long returnVal = db.insert(table, nullColumnHack, initialValues);
        long end = System.currentTimeMillis();
        // The byte total is computed after the call, from the same ContentValues passed to the
        // database.
        long length = getContentValuesLength(initialValues);
        Logger.debug("sqlLite : " + sb.toString());
        setSqlInfo(start, end - start, "insert", length, sb.toString());
        return returnVal;
    }

    /**
     * Builds the same text as insert. db.insertOrThrow throws on failure, and in that case
     * setSqlInfo is skipped and no record is stored.
     */
    public static long insertOrThrow(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values) {
        StringBuilder sb = new StringBuilder();
        int size = (values != null && values.size() > 0) ? values.size() : 0;
        sb.append("INSERT");
        if (CONFLICT_VALUES.length > 0) {
            sb.append(CONFLICT_VALUES[CONFLICT_NONE]);
        }
        sb.append(" INTO ");
        sb.append(table);
        sb.append('(');
        if (size > 0) {
            int i = 0;
            Object[] bindArgs = new Object[size];
            if (values != null) {
                for (String colName : values.keySet()) {
                    sb.append((i > 0) ? "," : "");
                    sb.append(colName);
                    Logger.debug("sqlLite insertOrThrow : key = " + colName + " ,value =  " + values.get(colName));

                    bindArgs[i++] = values.get(colName);
                }
            }
            sb.append(')');
            sb.append(" VALUES (");
            for (i = 0; i < size; i++) {
                sb.append((i > 0) ? "," : "");
                sb.append(bindArgs[i]);
            }
        } else {
            sb.append(nullColumnHack + ") VALUES (NULL");
        }
        sb.append(')');
        long start = System.currentTimeMillis();
        long id = db.insertOrThrow(table, nullColumnHack, values);
        // Cost is computed inline from start; the label insertOrThrow separates these records from
        // plain inserts.
        setSqlInfo(start, System.currentTimeMillis() - start, "insertOrThrow", getContentValuesLength(values),
                sb.toString());
        return id;
    }

    /**
     * Like insert, but the recorded text carries the conflict keyword chosen by conflictAlgorithm.
     */
    public static long insertWithOnConflict(SQLiteDatabase db, String table, String nullColumnHack, ContentValues
            initialValues, int conflictAlgorithm) {
        StringBuilder sb = new StringBuilder();
        int size = (initialValues != null && initialValues.size() > 0) ? initialValues
                .size() : 0;
        sb.append("INSERT");
        // Values outside 0 to 5 add no keyword but are still passed unchanged to the database.
        // Example: 4 gives INSERT OR IGNORE  INTO t(...), with a double space because the array
        // entries are padded.
        if (conflictAlgorithm >= 0 && conflictAlgorithm < CONFLICT_VALUES.length) {
            sb.append(CONFLICT_VALUES[conflictAlgorithm]);
        }
        sb.append(" INTO ");
        sb.append(table);
        sb.append('(');
        if (size > 0) {

            int i = 0;
            Object[] bindArgs = new Object[size];
            if (initialValues != null) {
                for (String colName : initialValues.keySet()) {
                    sb.append((i > 0) ? "," : "");
                    sb.append(colName);
                    Logger.debug("sqlLite insertWithOnConflict : key = " + colName + " ,value =  " + initialValues.get
                            (colName));

                    bindArgs[i++] = initialValues.get(colName);
                }
            }
            sb.append(')');
            sb.append(" VALUES (");
            for (i = 0; i < size; i++) {
                sb.append((i > 0) ? "," : "");
                sb.append(bindArgs[i]);
            }
        } else {
            sb.append(nullColumnHack + ") VALUES (NULL");
        }
        sb.append(')');
        long start = System.currentTimeMillis();
        long returnVal = db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
        long end = System.currentTimeMillis();
        long length = getContentValuesLength(initialValues);
        setSqlInfo(start, end - start, "insertWithOnConflict", length, sb.toString());
        return returnVal;
    }

    /**
     * Builds the SELECT text with SQLiteQueryBuilder.buildQueryString using no DISTINCT and no
     * LIMIT, runs the query and records it with total 0. selectionArgs are not merged, so table t,
     * columns {a} and selection id=? give SELECT a FROM t WHERE id=?.
     */
    public static Cursor query(SQLiteDatabase db, String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        String querySql = SQLiteQueryBuilder.buildQueryString(false, table, columns, selection, groupBy, having,
                orderBy, null);
        long start = System.currentTimeMillis();
        // The cursor is returned as is; time spent moving through rows later is not part of the
        // recorded cost.
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        long end = System.currentTimeMillis();
        setSqlInfo(start, end - start, "query", 0, querySql);
        return cursor;
    }

    /**
     * Same as the previous overload, with limit included in both the built text and the real
     * query.
     */
    public static Cursor query(SQLiteDatabase db, String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        String querySql = SQLiteQueryBuilder.buildQueryString(false, table, columns, selection, groupBy, having,
                orderBy, limit);
        long start = System.currentTimeMillis();
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        long end = System.currentTimeMillis();
        setSqlInfo(start, end - start, "query", 0, querySql);
        return cursor;
    }

    /**
     * Adds the distinct flag, which puts SELECT DISTINCT into the text when true.
     */
    public static Cursor query(SQLiteDatabase db, boolean distinct, String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        String querySql = SQLiteQueryBuilder.buildQueryString(distinct, table, columns, selection, groupBy, having,
                orderBy, limit);
        long start = System.currentTimeMillis();
        Cursor cursor = db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy,
                limit);
        long end = System.currentTimeMillis();
        setSqlInfo(start, end - start, "query", 0, querySql);
        return cursor;
    }

    /**
     * Cancellable form of the distinct query.
     */
    public static Cursor query(SQLiteDatabase db, boolean distinct, String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy, String limit,
            CancellationSignal cancellationSignal) {
        String querySql = SQLiteQueryBuilder.buildQueryString(distinct, table, columns, selection, groupBy, having,
                orderBy, limit);
        long start = System.currentTimeMillis();
        Cursor cursor = null;
        // Below API 16 (JELLY_BEAN) the query is not run and null is returned, yet a record with
        // near-zero cost is still stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            cursor = db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy,
                    limit, cancellationSignal);
        }
        long end = System.currentTimeMillis();
        setSqlInfo(start, end - start, "query", 0, querySql);
        return cursor;
    }

    /**
     * Same text building as query, but the database uses the caller's CursorFactory, and the
     * record is labelled queryWithFactory.
     */
    public static Cursor queryWithFactory(SQLiteDatabase db, CursorFactory cursorFactory, boolean distinct,
            String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String
            having, String orderBy, String limit) {
        String querySql = SQLiteQueryBuilder.buildQueryString(distinct, table, columns, selection, groupBy, having,
                orderBy, limit);
        long start = System.currentTimeMillis();
        Cursor cursor = db.queryWithFactory(cursorFactory, distinct, table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit);
        long end = System.currentTimeMillis();
        setSqlInfo(start, end - start, "queryWithFactory", 0, querySql);
        return cursor;
    }

    /**
     * Cancellable form of queryWithFactory.
     */
    public static Cursor queryWithFactory(SQLiteDatabase db, CursorFactory cursorFactory, boolean distinct,
            String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String
            having, String orderBy, String limit, CancellationSignal cancellationSignal) {
        String querySql = SQLiteQueryBuilder.buildQueryString(distinct, table, columns, selection, groupBy, having,
                orderBy, limit);
        long start = System.currentTimeMillis();
        Cursor cursor = null;
        // As in the cancellable query, older API levels get a null cursor and a record is still
        // written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            cursor = db.queryWithFactory(cursorFactory, distinct, table, columns, selection, selectionArgs,
                    groupBy, having, orderBy, limit, cancellationSignal);
        }
        long end = System.currentTimeMillis();
        setSqlInfo(start, end - start, "queryWithFactory", 0, querySql);
        return cursor;

    }

    /**
     * Records the caller's SQL exactly as given, with selectionArgs left out and total 0.
     */
    public static Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs) {
        long start = System.currentTimeMillis();
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        long end = System.currentTimeMillis();
        setSqlInfo(start, end - start, "rawQuery", 0, sql);
        return cursor;
    }

    public static Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs,
            CancellationSignal cancellationSignal) {
        long start = System.currentTimeMillis();
        Cursor cursor = null;
        // Below API 16 no query runs and null is returned, but the call is still recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            cursor = db.rawQuery(sql, selectionArgs, cancellationSignal);
        }
        long end = System.currentTimeMillis();
        setSqlInfo(start, end - start, "rawQuery", 0, sql);
        return cursor;
    }

    /**
     * Passes cursorFactory and editTable straight to the database; the recorded text is the raw
     * sql.
     */
    public static Cursor rawQueryWithFactory(SQLiteDatabase db, CursorFactory cursorFactory, String sql,
            String[] selectionArgs, String editTable) {
        long start = System.currentTimeMillis();
        Cursor cursor = db.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable);
        long end = System.currentTimeMillis();
        setSqlInfo(start, end - start, "rawQueryWithFactory", 0, sql);
        return cursor;

    }

    public static Cursor rawQueryWithFactory(SQLiteDatabase db, CursorFactory cursorFactory, String sql,
            String[] selectionArgs, String editTable, CancellationSignal cancellationSignal) {
        long start = System.currentTimeMillis();
        Cursor cursor = null;
        // Same API 16 gate as the other cancellable methods, with a null result on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            cursor = db.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable, cancellationSignal);
        }
        long end = System.currentTimeMillis();
        setSqlInfo(start, end - start, "rawQueryWithFactory", 0, sql);
        return cursor;
    }

    /**
     * Like insert, but the text uses the OR REPLACE entry and db.replace does the work, e.g.
     * INSERT OR REPLACE  INTO t(a) VALUES (1).
     */
    public static long replace(SQLiteDatabase db, String table, String nullColumnHack, ContentValues initialValues) {
        StringBuilder sb = new StringBuilder();
        int size = (initialValues != null && initialValues.size() > 0) ? initialValues.size() : 0;
        sb.append("INSERT");
        // CONFLICT_REPLACE is 5 and the array has six entries, so this check always passes.
        if (CONFLICT_REPLACE < CONFLICT_VALUES.length) {
            sb.append(CONFLICT_VALUES[CONFLICT_REPLACE]);
        }
        sb.append(" INTO ");
        sb.append(table);
        sb.append('(');
        if (size > 0) {
            int i = 0;
            Object[] bindArgs = new Object[size];
            if (initialValues != null) {
                for (String colName : initialValues.keySet()) {

                    sb.append((i > 0) ? "," : "");
                    sb.append(colName);
                    Logger.debug("sqlLite replace : key = " + colName + " ,value =  " + initialValues.get(colName));
                    bindArgs[i++] = initialValues.get(colName);
                }
            }
            sb.append(')');
            sb.append(" VALUES (");
            for (i = 0; i < size; i++) {
                sb.append((i > 0) ? "," : "");
                sb.append(bindArgs[i]);
            }
        } else {
            sb.append(nullColumnHack + ") VALUES (NULL");
        }
        sb.append(')');
        long start = System.currentTimeMillis();
        long returnVal = db.replace(table, nullColumnHack, initialValues);
        long end = System.currentTimeMillis();
        long length = getContentValuesLength(initialValues);
        setSqlInfo(start, end - start, "replace", length, sb.toString());
        return returnVal;
    }

    /**
     * Builds the same text as replace. db.replaceOrThrow throws on failure, and then no record is
     * stored.
     */
    public static long replaceOrThrow(SQLiteDatabase db, String table, String nullColumnHack, ContentValues initialValues) {
        StringBuilder sb = new StringBuilder();
        int size = (initialValues != null && initialValues.size() > 0) ? initialValues.size() : 0;
        sb.append("INSERT");
        if (CONFLICT_REPLACE < CONFLICT_VALUES.length) {
            sb.append(CONFLICT_VALUES[CONFLICT_REPLACE]);
        }
        sb.append(" INTO ");
        sb.append(table);
        sb.append('(');
        if (size > 0) {
            int i = 0;
            Object[] bindArgs = new Object[size];
            if (initialValues != null) {
                for (String colName : initialValues.keySet()) {

                    sb.append((i > 0) ? "," : "");
                    sb.append(colName);
                    Logger.debug("sqlLite replaceOrThrow : key = " + colName + " ,value =  " + initialValues.get(colName));
                    bindArgs[i++] = initialValues.get(colName);
                }
            }
            sb.append(')');
            sb.append(" VALUES (");
            for (i = 0; i < size; i++) {
                sb.append((i > 0) ? "," : "");
                sb.append(bindArgs[i]);
            }
        } else {
            sb.append(nullColumnHack + ") VALUES (NULL");
        }
        sb.append(')');
        long start = System.currentTimeMillis();
        long returnVal = db.replaceOrThrow(table, nullColumnHack, initialValues);
        long end = System.currentTimeMillis();
        long length = getContentValuesLength(initialValues);
        setSqlInfo(start, end - start, "replaceOrThrow", length, sb.toString());
        return returnVal;
    }

    /**
     * Builds one EventRecord per database call and hands it to ApmDataCache under the tag sq. The
     * timestamp is the call's start time, and extra holds the method label.
     */
    private static void setSqlInfo(long startTime, long costTime, String type, long total, String sql) {
        EventRecord eventRecord = new EventRecord();
        // Each record gets a fresh random UUID as its id.
        eventRecord.setRecordId(UUID.randomUUID().toString());
        eventRecord.setTimestamp(startTime);
        eventRecord.setDataType(AgentConstants.dataType);
        // Detail is whatever ControlEvent.lastEvent holds at this moment, so the record is tied to
        // that shared static state.
        eventRecord.setDetail(ControlEvent.lastEvent);
        eventRecord.setCost(costTime);
        eventRecord.setExtra(type);
        eventRecord.setTotal(total);

        // Calls on the main thread are recorded with thread id 0 rather than their real id, which
        // sets them apart from other threads.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            eventRecord.setThreadId(0L);
        } else {
            eventRecord.setThreadId(Thread.currentThread().getId());
        }
        eventRecord.setSql(sql);
        // store the sqlite data in the Cache
        ApmDataCache.insertCache(eventRecord, "sq");
    }

    /**
     * values must not be null, since size() and keySet() are called on it directly. Records an
     * UPDATE text with the values' byte total.
     */
    public static int update(SQLiteDatabase db, String table, ContentValues values, String whereClause, String[]
            whereArgs) {
        StringBuilder sb = new StringBuilder(120);
        int setValuesSize = values.size();
        int bindArgsSize = (whereArgs == null) ? setValuesSize : (setValuesSize + whereArgs.length);
        sb.append("UPDATE ");
        // CONFLICT_NONE adds no keyword, so the text reads UPDATE t SET ...
        if (CONFLICT_VALUES.length > 0) {
            sb.append(CONFLICT_VALUES[CONFLICT_NONE]);
        }
        sb.append(table);
        sb.append(" SET ");
        int i = 0;
        Object[] bindArgs = new Object[bindArgsSize];
        // Each column is written as name=value, unquoted and in keySet order, joined by commas.
        for (String colName : values.keySet()) {
            sb.append((i > 0) ? "," : "");
            sb.append(colName);
            bindArgs[i++] = values.get(colName);
            sb.append("=" + values.get(colName));
        }
        if (whereArgs != null) {
            for (i = setValuesSize; i < bindArgsSize; i++) {
                bindArgs[i] = whereArgs[i - setValuesSize];
            }
        }
        // whereArgs are not put into the text: values {a=1} with whereClause id=? give UPDATE t
        // SET a=1 WHERE id=?.
        if (!TextUtils.isEmpty(whereClause)) {
            sb.append(" WHERE ");
            sb.append(whereClause);
        }
        long start = System.currentTimeMillis();
        int returnVal = db.update(table, values, whereClause, whereArgs);
        long end = System.currentTimeMillis();
        setSqlInfo(start, end - start, "update", getContentValuesLength(values), sb.toString());
        return returnVal;
    }

    /**
     * Same as update, with the conflict keyword placed between UPDATE and the table name; 1 gives
     * UPDATE  OR ROLLBACK t SET a=1.
     */
    public static int updateWithOnConflict(SQLiteDatabase db, String table, ContentValues values, String whereClause,
            String[] whereArgs, int conflictAlgorithm) {
        StringBuilder sb = new StringBuilder(120);
        int setValuesSize = values.size();
        int bindArgsSize = (whereArgs == null) ? setValuesSize : (setValuesSize + whereArgs.length);
        sb.append("UPDATE ");
        // Out-of-range values add no keyword but still reach the database unchanged.
        if (conflictAlgorithm >= 0 && conflictAlgorithm < CONFLICT_VALUES.length) {
            sb.append(CONFLICT_VALUES[conflictAlgorithm]);
        }
        sb.append(table);
        sb.append(" SET ");
        int i = 0;
        Object[] bindArgs = new Object[bindArgsSize];
        for (String colName : values.keySet()) {
            sb.append((i > 0) ? "," : "");
            sb.append(colName);
            bindArgs[i++] = values.get(colName);
            sb.append("=" + values.get(colName));
        }

        if (whereArgs != null) {
            for (i = setValuesSize; i < bindArgsSize; i++) {
                bindArgs[i] = whereArgs[i - setValuesSize];
            }
        }
        if (!TextUtils.isEmpty(whereClause)) {
            sb.append(" WHERE ");
            sb.append(whereClause);
        }
        long start = System.currentTimeMillis();
        int returnVal = db.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
        long end = System.currentTimeMillis();
        setSqlInfo(start, end - start, "updateWithOnConflict", getContentValuesLength(values), sb.toString());
        return returnVal;
    }

}
