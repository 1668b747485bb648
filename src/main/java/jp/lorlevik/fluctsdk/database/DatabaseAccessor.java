/*
 * Runs callbacks against a database from the helper, opening it only when it isn't already open.
 * The call that opens the database closes it when its callback returns or throws. A call made from
 * inside a callback finds the database open and reuses it without closing it, which is how nested
 * store operations share one connection.
 */
package jp.lorlevik.fluctsdk.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseAccessor {
    private final SQLiteOpenHelper openHelper;
    private SQLiteDatabase database;

    public DatabaseAccessor(final SQLiteOpenHelper openHelper) {
        this.openHelper = openHelper;
    }

    private boolean needsOpen() {
        return (database == null || !database.isOpen());
    }

    public long write(final WriteCallback callback) {
        final long result;
        if (needsOpen()) {
            this.database = openHelper.getWritableDatabase();
            try {
                result = callback.execute(this.database);
            } finally {
                this.database.close();
            }
        } else {
            result = callback.execute(this.database);
        }
        return result;
    }

    /**
     * Follows the same open-and-close rule as write and also asks for a writable database. The
     * empty list is replaced by whatever the callback returns.
     */
    public <T> List<T> query(final QueryCallback<T> callback) {
        List<T> result = new ArrayList<>();
        if (needsOpen()) {
            this.database = openHelper.getWritableDatabase();
            try {
                result = callback.execute(this.database);
            } finally {
                this.database.close();
            }
        } else {
            result = callback.execute(this.database);
        }
        return result;
    }

    public interface WriteCallback {
        long execute(SQLiteDatabase database);
    }

    public interface QueryCallback<T> {
        List<T> execute(SQLiteDatabase database);
    }
}
