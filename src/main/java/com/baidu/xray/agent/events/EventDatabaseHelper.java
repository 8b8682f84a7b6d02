/*
 * Opens events.db, which holds two tables with the same columns, events and logs: an autoincrement
 * _id, the event text, and a timestamp. Android's helper calls onCreate the first time the file is
 * opened. It calls onUpgrade when DATABASE_VERSION is higher than the stored version, and that
 * drops both tables and recreates them empty, so raising the version deletes all queued rows.
 */
package com.baidu.xray.agent.events;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.xray.agent.util.Logger;

/**
 *
 * @Description EventDatabaseHelper
 *
 */
public class EventDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "events.db";
    private static final int DATABASE_VERSION = 1;

    public EventDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        // Column order _id, event, timestamp matters: EventStore reads select * results by
        // position.
        String createTableSQL = "create table events(_id integer primary key " +
                "autoincrement, event text not null,timestamp long not null);";
        database.execSQL(createTableSQL);

        String createLogTableSQL = "create table logs(_id integer primary key " +
                "autoincrement, event text not null,timestamp long not null);";

        database.execSQL(createLogTableSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug("[QAPM] "
                + EventDatabaseHelper.class.getName()
                + ": Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS logs");
        onCreate(db);
    }

}
