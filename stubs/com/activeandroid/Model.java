// Small replacement for ActiveAndroid (not served): written from this project's callers.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/** A row of the table its class names with @Table; its @Column fields are the columns. */
public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    final void setId(long id) {
        mId = id;
    }

    /** Inserts the row, or updates it once it has an id. Returns the id, or -1 if the insert failed. */
    public final Long save() {
        TableInfo table = Cache.getTableInfo(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        ContentValues values;
        try {
            values = table.toValues(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            long id = db.insert(table.name, null, values);
            if (id != -1) mId = id;
            return id;
        }
        db.update(table.name, values, TableInfo.ID + "=?", new String[]{String.valueOf(mId)});
        return mId;
    }

    public static void delete(Class<? extends Model> type, long id) {
        TableInfo table = Cache.getTableInfo(type);
        ActiveAndroid.getDatabase().delete(table.name, TableInfo.ID + "=?", new String[]{String.valueOf(id)});
    }
}
