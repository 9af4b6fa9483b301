/*
 * Caches Android system properties. Class loading runs getprop once through a shell and stores
 * every "[key]: [value]" line, and getProp serves from that map, falling back to running getprop
 * for the single key. Failures during preload are swallowed, which can leave the cache partly or
 * wholly empty.
 */
package sh.lilith.lilithchat.lib.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemPropReader {
    /**
     * 获取系统prop信息。
     * <br/>实现方式主要是调用getprop命令，在该类加载的时候预加载prop到内存缓存中。
     */

    private static String getpropPath = "/system/bin/getprop";

    private static final Map<String, String> propCache = new HashMap<>();

    static {
        // Falls back to resolving "sh" from PATH when /system/bin/sh is absent or not executable.
        String exec = "/system/bin/sh";
        File f = new File("/system/bin/sh");
        if (!f.exists() || !f.canExecute()) {
            exec = "sh";
        }
        // Group 1 is the key and group 2 the possibly empty value. For example,
        // "[ro.product.cpu.abilist]: [arm64-v8a,armeabi-v7a]" maps that key to
        // "arm64-v8a,armeabi-v7a". Lines that don't match are skipped.
        final Pattern pattern = Pattern.compile("\\[(.+)\\]: \\[(.*)\\]");
        BufferedReader reader = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{exec, "-c", "getprop"});
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    Matcher matcher = pattern.matcher(line.trim());
                    if (matcher.find()) {
                        String key = matcher.group(1);
                        String value = matcher.group(2);
                        if (key == null || value == null) continue;
                        propCache.put(key.trim(), value.trim());
                    }
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
        } finally {
            IoUtils.closeQuietly(reader);
            if (process != null) {
                // The process is destroyed once reading ends, whether or not it has finished.
                process.destroy();
            }
        }
    }

    public static String getProp(String key) {
        if (propCache.containsKey(key)) {
            return propCache.get(key);
        }
        // On a cache miss the key is looked up directly. Only non-null results are cached, so a
        // null result repeats the lookup on each call.
        String prop = execGetProp(key);
        if (prop != null) {
            prop = prop.trim();
            propCache.put(key, prop);
        }
        return prop;
    }

    public static String execGetProp(String key) {
        BufferedReader reader = null;
        Process process = null;
        try {
            ProcessBuilder pb = new ProcessBuilder();
            pb.command(getpropPath, key);
            // Only the first output line is returned, read from a stream that also carries stderr;
            // any exception gives null.
            pb.redirectErrorStream(true);
            process = pb.start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            try {
                line = reader.readLine();
                if (line != null) {
                    return line;
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return null;
    }
}
