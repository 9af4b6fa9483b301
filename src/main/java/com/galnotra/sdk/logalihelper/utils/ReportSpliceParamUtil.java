package com.galnotra.sdk.logalihelper.utils;

import com.aliyun.sls.android.producer.Log;
import com.galnotra.sdk.logalihelper.LogProducerHolder;

public class ReportSpliceParamUtil {

    private static final ReportSpliceParamUtil instance = new ReportSpliceParamUtil();

    public static ReportSpliceParamUtil getInstance() {
        return instance;
    }

    /**
     * A new log holding the common fields (app, device, player) every game log carries.
     */
    public Log getCommonLogBody() {
        Log log = LogProducerHolder.getInstance().newLog();
        log.getContent().putAll(LogProducerHolder.getInstance().getCommonParams());
        return log;
    }
}
