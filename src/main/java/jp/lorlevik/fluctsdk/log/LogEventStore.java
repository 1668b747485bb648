/*
 * Persists serialized log events in the log_events table and reads them back per endpoint in
 * insertion order. Every operation goes through DatabaseAccessor. save calls count, and delete
 * through trimOldest, from inside its own callback, so those nested calls reuse the connection
 * that save opened. The table is capped at 600 rows by dropping the oldest row before an insert.
 */
package jp.lorlevik.fluctsdk.log;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.database.DatabaseAccessor;

public class LogEventStore {
    private static final String tag = LogEventStore.class.getSimpleName();
    private final DatabaseAccessor accessor;

    LogEventStore(final DatabaseAccessor accessor) {
        this.accessor = accessor;
    }

    void save(final LogEvent event) {
        accessor.write(new DatabaseAccessor.WriteCallback() {
            @Override
            public long execute(SQLiteDatabase database) {
                // A nested write on the already open database, so it doesn't close the connection
                // this callback still needs.
                long count = count();
                // Example: with 600 rows the oldest is deleted, leaving 599, and the insert brings
                // the count back to 600. Below 600 nothing is trimmed.
                if (count >= 600) {
                    trimOldest(database);
                }

                ContentValues values = new ContentValues();
                values.put("log_event", event.toJson());
                values.put("endpoint", event.getEndpoint());
                // created_at is left to the column's default, CURRENT_TIMESTAMP.
                // Returns the new row id, or -1 if the insert fails.
                long id = database.insert("log_events", null, values);
                LorlevikInternalLog.d(tag, "inserted " + String.valueOf(event) + ", " + event.toJson());
                return id;
            }
        });
    }

    long count() {
        return accessor.write(new DatabaseAccessor.WriteCallback() {
            @Override
            public long execute(SQLiteDatabase database) {
                // count goes through write to use the same open-and-close path; queryNumEntries
                // itself only reads.
                return DatabaseUtils.queryNumEntries(database, "log_events");
            }
        });
    }

    // Deletes the row with the smallest id.
    @VisibleForTesting
    void trimOldest(SQLiteDatabase database) {
        // longForQuery takes the first column of the first row, which with ascending order is the
        // smallest _id; that value is cast to int for delete.
        String query = String.format("SELECT %s FROM %s ORDER BY %s", "_id", "log_events", "_id");
        int id = (int) DatabaseUtils.longForQuery(database, query, null);
        delete(id);
    }

    List<String> getEndpoints() {
        return accessor.query(new DatabaseAccessor.QueryCallback<String>() {
            @Override
            public List<String> execute(SQLiteDatabase database) {
                final List<String> endpoints = new ArrayList<>();
                // Grouping by endpoint returns each distinct endpoint once.
                Cursor cursor = database.query("log_events",
                        new String[]{"endpoint"},
                        null,
                        null,
                        "endpoint",
                        null,
                        null,
                        null);
                if (cursor != null) {
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        endpoints.add(cursor.getString(0));
                    }
                    cursor.close();
                }
                return endpoints;
            }
        });
    }

    List<StoredEvent> getEvents(String endpoint) {
        // At most 10 events per call.
        return queryEvents(endpoint, 10);
    }

    private List<StoredEvent> queryEvents(final String endpoint, final int limit) {
        return accessor.query(new DatabaseAccessor.QueryCallback<StoredEvent>() {
            @Override
            public List<StoredEvent> execute(SQLiteDatabase database) {
                final List<StoredEvent> storedEvents = new ArrayList<>();
                // Ascending _id with the limit returns the oldest matching rows first, in the
                // order they were inserted.
                Cursor cursor = database.query("log_events",
                        new String[]{"_id", "endpoint", "log_event"},
                        "endpoint = ?",
                        new String[]{endpoint},
                        null,
                        null,
                        "_id ASC",
                        String.valueOf(limit));
                if (cursor != null) {
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        int id = cursor.getInt(0);
                        String ep = cursor.getString(1);
                        String eventJson = cursor.getString(2);
                        storedEvents.add(new StoredEvent(id, ep, eventJson));
                    }
                    cursor.close();
                }
                return storedEvents;
            }
        });
    }

    long delete(final int id) {
        return accessor.write(new DatabaseAccessor.WriteCallback() {
            @Override
            public long execute(SQLiteDatabase database) {
                // Returns the number of rows removed, which is 0 when no row has that id.
                return database.delete("log_events",
                        "_id = ?",
                        new String[]{String.valueOf(id)});
            }
        });
    }

    /**
     * One stored row: its id, which delete takes, its endpoint, and the JSON text written by save.
     */
    static class StoredEvent {
        final int id;
        final String endpoint;
        final String eventJson;

        StoredEvent(int id, String endpoint, String eventJson) {
            this.id = id;
            this.endpoint = endpoint;
            this.eventJson = eventJson;
        }
    }
}
