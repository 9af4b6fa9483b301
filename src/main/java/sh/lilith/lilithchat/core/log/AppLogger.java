package sh.lilith.lilithchat.core.log;

/**
 * The module's logger as its storage, downloader and device classes name it; writes through
 * {@link sh.lilith.lilithchat.core.log.Logger}. The nested Logger is the same log for callers that
 * reach it as AppLogger.Logger.
 */
public final class AppLogger {
    public static boolean enabled = true;

    private AppLogger() {
    }

    public static void log(String fmt, Object... args) {
        if (enabled) sh.lilith.lilithchat.core.log.Logger.log(fmt, args);
    }

    public static void info(String fmt, Object... args) {
        if (enabled) sh.lilith.lilithchat.core.log.Logger.info(fmt, args);
    }

    public static void debug(String fmt, Object... args) {
        if (enabled) sh.lilith.lilithchat.core.log.Logger.debug(fmt, args);
    }

    public static void error(String fmt, Object... args) {
        sh.lilith.lilithchat.core.log.Logger.error(fmt, args);
    }

    public static final class Logger {
        public static boolean enabled = true;

        private Logger() {
        }

        public static void log(String fmt, Object... args) {
            if (enabled) sh.lilith.lilithchat.core.log.Logger.log(fmt, args);
        }

        public static void info(String fmt, Object... args) {
            if (enabled) sh.lilith.lilithchat.core.log.Logger.info(fmt, args);
        }

        public static void warn(String fmt, Object... args) {
            if (enabled) sh.lilith.lilithchat.core.log.Logger.warn(fmt, args);
        }
    }
}
