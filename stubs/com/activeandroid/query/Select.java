// Small replacement for ActiveAndroid (not served): written from this project's callers.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts a query that reads rows: new Select().from(C).where(...).orderBy(...).execute(). */
public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
