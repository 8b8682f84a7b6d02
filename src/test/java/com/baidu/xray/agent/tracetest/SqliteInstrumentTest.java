/*
 * Runs each XraySqliteInstrument twin against an in-memory database. It checks that the real
 * call's result comes back and that one sq record per call lands in the cache, in call order. Each
 * record carries the operation name and the SQL text built from the arguments.
 */
package com.baidu.xray.agent.tracetest;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.baidu.xray.agent.instrument.XraySqliteInstrument;
import com.baidu.xray.agent.trace.ControlEvent;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SqliteInstrumentTest {

    @Test
    public void twinsRunTheCallAndRecordOperationAndSql() throws Exception {
        Records.reset();
        // Set by hand so each sq record carries it at field 3.
        ControlEvent.lastEvent = "click-1";
        // A null path gives an in-memory database.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        String create = "CREATE TABLE t(id INTEGER PRIMARY KEY, name TEXT)";
        XraySqliteInstrument.execSQL(db, create);
        ContentValues values = new ContentValues();
        values.put("name", "bob");
        // The table's first row gets id 1, which insert returns.
        assertEquals(1L, XraySqliteInstrument.insert(db, "t", null, values));
        values.put("name", "amy");
        // One row matches, so update returns 1.
        assertEquals(1, XraySqliteInstrument.update(db, "t", values, "id=?", new String[]{"1"}));
        Cursor cursor = XraySqliteInstrument.query(db, "t", new String[]{"name"}, null, null, null, null, null);
        cursor.moveToFirst();
        assertEquals("amy", cursor.getString(0));
        cursor.close();
        cursor = XraySqliteInstrument.rawQuery(db, "SELECT count(*) FROM t", null);
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(0));
        cursor.close();
        assertEquals(1, XraySqliteInstrument.delete(db, "t", "id=1", null));

        List<JSONArray> sq = Records.await("sq", 6);
        assertEquals(6, sq.size());
        // Insert shows its values inline, update keeps the ? of its where clause, and a query with
        // no selection has no WHERE.
        String[][] expected = {
                {"execSQL", "49", create},
                {"insert", "3", "INSERT INTO t(name) VALUES (bob)"},
                {"update", "3", "UPDATE t SET name=amy WHERE id=?"},
                {"query", "0", "SELECT name FROM t"},
                {"rawQuery", "0", "SELECT count(*) FROM t"},
                {"delete", "0", "DELETE FROM t WHERE id=1"},
        };
        for (int i = 0; i < expected.length; i++) {
            JSONArray record = sq.get(i);
            assertEquals("sq", record.getString(2));
            assertEquals("click-1", record.getString(3));
            assertEquals(expected[i][0], record.getString(5));
            assertEquals(Long.parseLong(expected[i][1]), record.getLong(6));
            // Field 7 is 0 for every call here.
            assertEquals(0L, record.getLong(7));
            assertEquals(expected[i][2], record.getString(9));
        }
    }
}
