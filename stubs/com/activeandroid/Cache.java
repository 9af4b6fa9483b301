// Small replacement for ActiveAndroid (not served): written from this project's callers.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/** Holds the open database and the table of each model class. */
public final class Cache {
    private static SQLiteOpenHelper helper;
    private static final Map<Class<?>, TableInfo> tables = new HashMap<>();

    private Cache() {
    }

    static synchronized void initialize(Configuration configuration) {
        dispose();
        helper = new SQLiteOpenHelper(configuration.context, configuration.databaseName, null,
                configuration.databaseVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        for (Class<? extends Model> modelClass : configuration.modelClasses) {
            getTableInfo(modelClass);
        }
    }

    public static synchronized boolean isInitialized() {
        return helper != null;
    }

    /** Closes the database; isInitialized() is false until the next initialize. */
    public static synchronized void dispose() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
        tables.clear();
    }

    static synchronized SQLiteDatabase openDatabase() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid is not initialized");
        }
        return helper.getWritableDatabase();
    }

    /** The table of a model class, created in the database on first use. */
    public static synchronized TableInfo getTableInfo(Class<?> modelClass) {
        TableInfo info = tables.get(modelClass);
        if (info == null) {
            info = new TableInfo(modelClass);
            info.create(openDatabase());
            tables.put(modelClass, info);
        }
        return info;
    }
}
