// Small replacement for ActiveAndroid (not served): written from this project's callers.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.TableInfo;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/** The table part of a Select or Delete, with its WHERE (values bound as parameters) and ORDER BY. */
public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private String where;
    private Object[] whereArgs = new Object[0];
    private String orderBy;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        where = clause;
        whereArgs = args == null ? new Object[0] : args;
        return this;
    }

    public From orderBy(String order) {
        orderBy = order;
        return this;
    }

    /** For a Select, the matching rows (an empty list when none); for a Delete, deletes them and returns null. */
    public <T extends Model> List<T> execute() {
        String table = Cache.getTableInfo(type).getTableName();
        if (delete) {
            ActiveAndroid.execSQL("DELETE FROM " + table + (where != null ? " WHERE " + where : ""), whereArgs);
            return null;
        }
        return query(table, null);
    }

    /** The first matching row, or null. */
    public <T extends Model> T executeSingle() {
        List<T> rows = query(Cache.getTableInfo(type).getTableName(), "1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private <T extends Model> List<T> query(String table, String limit) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table);
        if (where != null) sql.append(" WHERE ").append(where);
        if (orderBy != null) sql.append(" ORDER BY ").append(orderBy);
        if (limit != null) sql.append(" LIMIT ").append(limit);
        String[] args = new String[whereArgs.length];
        for (int i = 0; i < args.length; i++) {
            Object v = whereArgs[i];
            args[i] = v instanceof Boolean ? ((Boolean) v ? "1" : "0") : String.valueOf(v);
        }
        TableInfo info = Cache.getTableInfo(type);
        List<T> rows = new ArrayList<>();
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql.toString(), args);
        try {
            while (cursor.moveToNext()) {
                rows.add(info.<T>fromCursor(cursor));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }
}
