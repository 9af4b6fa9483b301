/*
 * Reads a raw resource line by line into rows of key, label and integer value split on tabs. Each
 * parsed table is kept in a static map by resource id, so later loads return the same object.
 * findByKey scans the rows in file order, ignoring case.
 */
package com.galnotra.sdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Tab-separated table loaded from a raw resource; parsed tables are cached by resource id.
 */
public class ResourceTable extends ArrayList<ResourceTable.Row> {

    public static final Map<Integer, ResourceTable> cache = new HashMap<>();

    public static ResourceTable loadFromResource(Context context, int resId) {
        // Resource id 0 is rejected before the cache is checked.
        if (context == null || resId == 0) {
            return null;
        }
        if (cache.containsKey(resId)) {
            return cache.get(resId);
        }
        InputStream input = context.getResources().openRawResource(resId);
        ResourceTable table = parse(input);
        // parse returns the rows read so far rather than null after a read error, so a partly read
        // table is cached too.
        if (table != null) {
            cache.put(resId, table);
        }
        return table;
    }

    public static ResourceTable parse(InputStream stream) {
        ResourceTable table = new ResourceTable();
        if (stream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String s;
            try {
                while ((s = reader.readLine()) != null) {
                    String[] keyValue = s.split("\t");
                    // Lines with fewer than three fields are dropped and any fields past the third
                    // are ignored. split drops trailing empty strings, so "a\tb\t" gives two
                    // fields and is skipped. A non-numeric third field still adds the row, with
                    // value 0.
                    if (keyValue.length >= 3) {
                        Row row = new Row();
                        row.key = keyValue[0];
                        row.label = keyValue[1];
                        try {
                            row.value = Integer.parseInt(keyValue[2]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        table.add(row);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return table;
    }

    public Row findByKey(String key) {
        if (key != null) {
            for (Row row : this) {
                // When keys repeat, the first matching row wins.
                if (row != null && key.equalsIgnoreCase(row.key)) {
                    return row;
                }
            }
        }
        return null;
    }

    public static class Row {
        public String key;
        public String label;
        public int value;
    }
}
