package sh.lilith.lilithchat.core.cache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

import sh.lilith.lilithchat.lib.util.IoUtils;

/**
 * A size-bounded cache of files in one directory, one file per key. Each file starts with its
 * expiry time (Unix seconds, 4 bytes), then the entry's bytes. When the files pass the size limit
 * the least recently used ones are deleted.
 */
public class DiskCache {

    /** Writes an entry's bytes; callers implement one of the two forms. */
    public interface WriteCallback {
        default boolean writeTo(OutputStream out) {
            return write(out);
        }

        default boolean write(OutputStream out) {
            return writeTo(out);
        }
    }

    /** Reads an entry's bytes, then takes its stored expiry. */
    public interface ReadCallback {
        boolean readFrom(FileInputStream stream);

        void computeValue(int expiresAt);
    }

    /** Decodes an entry's bytes, then takes its stored expiry. */
    public interface CacheEntry {
        void setExpireTime(int time);

        boolean decode(FileInputStream stream);
    }

    private final File dir;
    private final long maxSize;

    public DiskCache(File dir, int maxSize) {
        this.dir = dir;
        this.maxSize = maxSize;
        dir.mkdirs();
    }

    private File fileFor(String key) {
        return new File(dir, key.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /** Stores the entry for ttlSeconds from now; false when the callback writes nothing. */
    public synchronized boolean write(String key, int ttlSeconds, WriteCallback callback) {
        File file = fileFor(key);
        File tmp = new File(dir, file.getName() + ".tmp");
        DataOutputStream out = null;
        boolean ok = false;
        try {
            out = new DataOutputStream(new FileOutputStream(tmp));
            out.writeInt((int) (System.currentTimeMillis() / 1000) + ttlSeconds);
            ok = callback.writeTo(out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        } finally {
            IoUtils.closeQuietly(out);
        }
        if (!ok || !tmp.renameTo(file)) {
            tmp.delete();
            return false;
        }
        trim();
        return true;
    }

    public boolean put(String key, int ttlSeconds, WriteCallback callback) {
        return write(key, ttlSeconds, callback);
    }

    public boolean read(String key, final ReadCallback callback) {
        return open(key, callback, null);
    }

    public boolean get(String key, CacheEntry entry) {
        return open(key, null, entry);
    }

    private synchronized boolean open(String key, ReadCallback reader, CacheEntry entry) {
        File file = fileFor(key);
        if (!file.isFile()) return false;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            int expiresAt = new DataInputStream(in).readInt();
            file.setLastModified(System.currentTimeMillis());
            // The bytes are handed over first, then the stored expiry, so an expired entry can be
            // dropped again by the callback.
            boolean hit;
            if (reader != null) {
                hit = reader.readFrom(in);
                reader.computeValue(expiresAt);
            } else {
                hit = entry.decode(in);
                entry.setExpireTime(expiresAt);
            }
            return hit;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    public synchronized void remove(String key) {
        fileFor(key).delete();
    }

    public synchronized void clear() {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) f.delete();
    }

    private void trim() {
        File[] files = dir.listFiles();
        if (files == null) return;
        long total = 0;
        for (File f : files) total += f.length();
        if (total <= maxSize) return;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File f : files) {
            if (total <= maxSize) break;
            total -= f.length();
            f.delete();
        }
    }
}
