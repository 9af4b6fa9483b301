// Small replacement for ActiveAndroid (not served): written from this project's callers.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

/** Opens the database of a Configuration and runs SQL on it. */
public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    /** Opens the configured database (closing one opened before) and creates the model tables. */
    public static synchronized void initialize(Configuration configuration) {
        Cache.initialize(configuration);
    }

    public static SQLiteDatabase getDatabase() {
        return Cache.openDatabase();
    }

    public static void execSQL(String sql) {
        getDatabase().execSQL(sql);
    }

    public static void execSQL(String sql, Object[] bindArgs) {
        getDatabase().execSQL(sql, bindArgs);
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
