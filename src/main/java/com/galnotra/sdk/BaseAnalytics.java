package com.galnotra.sdk;

import java.util.HashMap;

/**
 * A reporter the SDK's logs go to (SDKRuntime.getReporter(type)); only the calls LLog makes.
 */
public abstract class BaseAnalytics {

    public abstract void reportTraceLog(String eventName, String eventModuleName, int level, String logInfo, boolean isUp);

    public abstract void reportAccountTraceLog(String message, String logLevel, String tag, HashMap<String, String> logParameters);
}
