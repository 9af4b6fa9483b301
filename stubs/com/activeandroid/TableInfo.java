// Small replacement for ActiveAndroid (not served): written from this project's callers.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The table of one model class: its name, its columns and the fields they map to. */
public final class TableInfo {
    static final String ID = "Id";

    final Class<?> type;
    final String name;
    private final Map<String, Field> columns = new LinkedHashMap<>();
    private final Map<String, List<String>> indexGroups = new LinkedHashMap<>();
    private final Map<String, List<String>> uniqueGroups = new LinkedHashMap<>();

    TableInfo(Class<?> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        name = table != null ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                columns.put(column.name(), field);
                for (String group : column.indexGroups()) group(indexGroups, group).add(column.name());
                for (String group : column.uniqueGroups()) group(uniqueGroups, group).add(column.name());
            }
        }
    }

    private static List<String> group(Map<String, List<String>> groups, String key) {
        List<String> list = groups.get(key);
        if (list == null) {
            list = new ArrayList<>();
            groups.put(key, list);
        }
        return list;
    }

    public String getTableName() {
        return name;
    }

    void create(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> column : columns.entrySet()) {
            sql.append(", ").append(column.getKey()).append(' ').append(sqlType(column.getValue().getType()));
        }
        for (List<String> unique : uniqueGroups.values()) {
            sql.append(", UNIQUE (").append(TextUtils.join(", ", unique)).append(')');
        }
        db.execSQL(sql.append(')').toString());
        for (Map.Entry<String, List<String>> index : indexGroups.entrySet()) {
            db.execSQL("CREATE INDEX IF NOT EXISTS " + index.getKey() + " ON " + name
                    + " (" + TextUtils.join(", ", index.getValue()) + ")");
        }
    }

    private static String sqlType(Class<?> t) {
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) return "REAL";
        if (t == String.class) return "TEXT";
        if (t == byte[].class) return "BLOB";
        return "INTEGER";
    }

    ContentValues toValues(Object model) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> column : columns.entrySet()) {
            Object v = column.getValue().get(model);
            String key = column.getKey();
            if (v == null) values.putNull(key);
            else if (v instanceof Boolean) values.put(key, (Boolean) v ? 1 : 0);
            else if (v instanceof Double || v instanceof Float) values.put(key, ((Number) v).doubleValue());
            else if (v instanceof Number) values.put(key, ((Number) v).longValue());
            else if (v instanceof byte[]) values.put(key, (byte[]) v);
            else values.put(key, v.toString());
        }
        return values;
    }

    /** A new model holding the cursor's current row. */
    public <T> T fromCursor(Cursor cursor) throws ReflectiveOperationException {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        @SuppressWarnings("unchecked")
        T model = (T) constructor.newInstance();
        int idIndex = cursor.getColumnIndex(ID);
        if (idIndex >= 0 && model instanceof Model) ((Model) model).setId(cursor.getLong(idIndex));
        for (Map.Entry<String, Field> column : columns.entrySet()) {
            int i = cursor.getColumnIndex(column.getKey());
            if (i < 0) continue;
            Field f = column.getValue();
            Class<?> t = f.getType();
            if (cursor.isNull(i)) {
                if (!t.isPrimitive()) f.set(model, null);
            } else if (t == int.class || t == Integer.class) f.set(model, cursor.getInt(i));
            else if (t == long.class || t == Long.class) f.set(model, cursor.getLong(i));
            else if (t == short.class || t == Short.class) f.set(model, cursor.getShort(i));
            else if (t == byte.class || t == Byte.class) f.set(model, (byte) cursor.getInt(i));
            else if (t == boolean.class || t == Boolean.class) f.set(model, cursor.getInt(i) != 0);
            else if (t == float.class || t == Float.class) f.set(model, cursor.getFloat(i));
            else if (t == double.class || t == Double.class) f.set(model, cursor.getDouble(i));
            else if (t == byte[].class) f.set(model, cursor.getBlob(i));
            else if (t == String.class) f.set(model, cursor.getString(i));
        }
        return model;
    }
}
