package sh.lilith.lilithchat.core.log;

import android.util.Log;

/**
 * The chat module's log: messages are formatted like String.format when arguments are given and
 * written to logcat under one tag. debug() writes only while debug logging is on.
 */
public final class Logger {
    private static final String TAG = "LilithChat";

    public static boolean enabled = true;
    public static boolean debugEnabled = false;
    public static boolean debugMode = false;
    public static boolean DEBUG = false;
    public static boolean debug = false;

    private Logger() {
    }

    static String format(String fmt, Object... args) {
        if (fmt == null) return "null";
        if (args == null || args.length == 0) return fmt;
        if (fmt.indexOf('%') < 0) {
            // log(tag, msg): the arguments follow the first text.
            StringBuilder sb = new StringBuilder(fmt);
            for (Object arg : args) sb.append(' ').append(arg);
            return sb.toString();
        }
        try {
            return String.format(fmt, args);
        } catch (RuntimeException e) {
            return fmt;
        }
    }

    private static boolean debugOn() {
        return DEBUG || debug || debugEnabled || debugMode;
    }

    public static void log(String fmt, Object... args) {
        if (enabled) Log.i(TAG, format(fmt, args));
    }

    public static void logFormat(String fmt, Object... args) {
        log(fmt, args);
    }

    public static void info(String fmt, Object... args) {
        if (enabled) Log.i(TAG, format(fmt, args));
    }

    public static void debug(String fmt, Object... args) {
        if (enabled && debugOn()) Log.d(TAG, format(fmt, args));
    }

    public static void warn(String fmt, Object... args) {
        if (enabled) Log.w(TAG, format(fmt, args));
    }

    public static void error(String fmt, Object... args) {
        Log.e(TAG, format(fmt, args));
    }
}
