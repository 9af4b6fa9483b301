// Small replacement for ActiveAndroid (not served): written from this project's callers.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts a statement that changes rows: new Update(C).set("a=?", v).where("b=?", w).execute(). */
public final class Update {
    private final Class<? extends Model> type;

    public Update(Class<? extends Model> table) {
        type = table;
    }

    public Set set(String set, Object... args) {
        return new Set(type, set, args);
    }
}
