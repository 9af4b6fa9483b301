package com.galnotra.sdk.base.report.ali;

import com.galnotra.sdk.BaseAnalytics;
import com.galnotra.sdk.logalihelper.AliLogerCPManager;

import java.util.Arrays;

/**
 * Reporter 13: the game's own events and debug logs, to the log service's game logstores.
 */
public class AliCpReporter extends BaseAnalytics {

    @Override
    public void reportGameDebugLog(String message, String tag, int level) {
        AliLogerCPManager.getInstance().gameCpReportLog(tag, message, level);
    }

    @Override
    public void report(String token, String eventName, String... args) {
        AliLogerCPManager.getInstance().cpReportEvents(eventName, args == null ? null : Arrays.asList(args));
    }
}
