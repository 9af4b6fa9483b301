/*
 * Exposes a list to item consumers by count, position and index lookup, with a column count that
 * defaults to 4.
 */
package com.galnotra.sdk;

import java.util.List;

public class ListDataAdapter<T> implements ItemProvider {
    public static final int DEFAULT_COLUMNS = 4;

    public List<T> items;

    public int columns;

    public ListDataAdapter(List<T> items) {
        this(items, DEFAULT_COLUMNS);
    }

    public ListDataAdapter(List<T> items, int columns) {
        this.items = items;
        this.columns = columns;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return an empty string instead of throwing, so callers cannot
        // assume the result is of type T.
        if (position < 0 || position >= this.items.size()) {
            return "";
        }
        return this.items.get(position);
    }

    @Override
    public int indexOf(Object obj) {
        return items.indexOf(obj);
    }
}
