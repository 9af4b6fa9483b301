/*
 * A process-wide debug switch for the log layer; the flag is volatile, so a change made on one
 * thread is read by the others.
 */
package com.galnotra.sdk.logalihelper.helper;

public class LogConfigSettingHelper {

    private static final LogConfigSettingHelper instance = new LogConfigSettingHelper();

    private volatile boolean debug;

    public static LogConfigSettingHelper getInstance() {
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }
}
