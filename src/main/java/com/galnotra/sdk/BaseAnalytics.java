package com.galnotra.sdk;

import java.util.HashMap;

/**
 * A reporter the SDK's logs and analytics go to (SDKRuntime.getReporter(type)). Each reporter
 * overrides the calls its service takes; the others do nothing for it.
 */
public class BaseAnalytics {

    public void reportTraceLog(String eventName, String eventModuleName, int level, String logInfo, boolean isUp) {
    }

    public void reportAccountTraceLog(String message, String logLevel, String tag, HashMap<String, String> logParameters) {
    }

    public void reportGameDebugLog(String message, String tag, int level) {
    }

    public void report(String token, String eventName, String... args) {
    }
}
