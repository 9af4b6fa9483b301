/*
 * Forwards the SDK's trace logs and account trace logs unchanged to the shared
 * AliLogTrackInteriorManager instance; it keeps no state, so the two calls can come in any order.
 */
package com.galnotra.sdk.base.report.ali;

import com.galnotra.sdk.BaseAnalytics;
import com.galnotra.sdk.logalihelper.AliLogTrackInteriorManager;

import java.util.HashMap;

/**
 * Reporter 12: the SDK's own trace and account logs, to the log service's SDK logstores.
 */
public class AliTrackInteriorReporter extends BaseAnalytics {

    @Override
    public void reportTraceLog(String eventName, String eventModuleName, int level, String logInfo, boolean isUp) {
        // The manager takes logInfo ahead of level, so the two swap places when passed on.
        AliLogTrackInteriorManager.getInstance().uploadLogWithInfo(eventName, eventModuleName, logInfo, level, isUp);
    }

    @Override
    public void reportAccountTraceLog(String message, String logLevel, String tag, HashMap<String, String> logParameters) {
        AliLogTrackInteriorManager.getInstance().uploadErrorNewLog(message, logLevel, tag, logParameters);
    }
}
