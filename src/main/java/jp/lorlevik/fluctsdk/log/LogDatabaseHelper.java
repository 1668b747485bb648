/*
 * Defines the SQLite file and the log_events table that LogEventStore reads and writes.
 */
package jp.lorlevik.fluctsdk.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class LogDatabaseHelper extends SQLiteOpenHelper {
    LogDatabaseHelper(Context context) {
        // Schema version 2; a different version on disk triggers onUpgrade or onDowngrade.
        super(context, "lorlevikSDK.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is an integer primary key, so SQLite assigns the ids that LogEventStore uses as
        // insertion order.
        String createTableSQL = "CREATE TABLE log_events (_id INTEGER PRIMARY KEY, endpoint TEXT NOT NULL, log_event TEXT NOT NULL, created_at DATETIME DEFAULT CURRENT_TIMESTAMP);";
        db.execSQL(createTableSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropAndRecreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropAndRecreate(db);
    }

    /**
     * Both kinds of version change discard every stored event, so unsent logs are lost rather than
     * migrated.
     */
    private void dropAndRecreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS log_events");
        onCreate(db);
    }
}
