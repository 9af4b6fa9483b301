// Stand-in for Fresco's disk cache: the files of one directory.
package com.facebook.cache.disk;

import java.io.File;

public class FileCache {
    private static final long MINIMUM_SIZE = 2L * 1024 * 1024;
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

    /** Frees space down to the cache's minimum size (Fresco's default, 2 MB): the oldest files go first. */
    public void trimToMinimum() {
        File[] files = dir.listFiles();
        if (files == null) return;
        java.util.Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        long size = getSize();
        for (int i = 0; i < files.length && size > MINIMUM_SIZE; i++) {
            size -= files[i].length();
            files[i].delete();
        }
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
