// Stand-in for Fresco's disk cache: the files of one directory.
package com.facebook.cache.disk;

import java.io.File;

public class FileCache {
    private final File dir;

    public FileCache(File dir) {
        this.dir = dir;
    }

    public File getDirectory() {
        return dir;
    }

    public long getSize() {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.length();
            }
        }
        return size;
    }

    /** Frees as much as it can: every cached file goes. */
    public void trimToMinimum() {
        clearAll();
    }

    public void clearAll() {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
