// Small replacement for ActiveAndroid (not served): written from this project's callers.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;

/** The SET and WHERE parts of an Update; all values are bound as parameters. */
public final class Set {
    private final Class<? extends Model> type;
    private final String set;
    private final Object[] setArgs;
    private String where;
    private Object[] whereArgs = new Object[0];

    Set(Class<? extends Model> type, String set, Object[] args) {
        this.type = type;
        this.set = set;
        this.setArgs = args == null ? new Object[0] : args;
    }

    public Set where(String clause, Object... args) {
        where = clause;
        whereArgs = args == null ? new Object[0] : args;
        return this;
    }

    public void execute() {
        Object[] args = new Object[setArgs.length + whereArgs.length];
        System.arraycopy(setArgs, 0, args, 0, setArgs.length);
        System.arraycopy(whereArgs, 0, args, setArgs.length, whereArgs.length);
        ActiveAndroid.execSQL("UPDATE " + Cache.getTableInfo(type).getTableName() + " SET " + set
                + (where != null ? " WHERE " + where : ""), args);
    }
}
