// Small replacement for ActiveAndroid (not served): written from this project's callers.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts a statement that deletes rows: new Delete().from(C).where(...).execute(). */
public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
