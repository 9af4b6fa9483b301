/*
 * Builds analytics log records for game-side events and passes them to a reporting strategy for
 * delivery. Each public entry checks the event name and reads the UTC time on the caller's thread,
 * then hands a task to SLSReportStrategy.INSTANCE.send. Inside that task, a common log body from
 * ReportSpliceParamUtil is filled with event fields and given to AliLogerLocalParmsCenter. CP
 * events go to the expedited upload and gameCpReportLog goes to the game upload. Exceptions thrown
 * inside the task are printed and not rethrown to the caller.
 */
package com.galnotra.sdk.logalihelper;

import android.text.TextUtils;

import com.aliyun.sls.android.producer.Log;
import com.galnotra.sdk.logalihelper.helper.SLSReportStrategy;
import com.galnotra.sdk.logalihelper.loggercenter.AliLogerLocalParmsCenter;
import com.galnotra.sdk.logalihelper.utils.LoggerAppUtils;
import com.galnotra.sdk.logalihelper.utils.ReportSpliceParamUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 用于上报CP数据分析打点
 *
 */
public class AliLogerCPManager {

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile AliLogerCPManager sInstance;

    private AliLogerCPManager() {

    }

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * stops two threads that both saw null from creating two instances.
     */
    public static AliLogerCPManager getInstance() {
        if (sInstance == null) {
            synchronized (AliLogerCPManager.class) {
                if (sInstance == null) {
                    sInstance = new AliLogerCPManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 上报预定义日志类型
     *
     * @param eventName,此参数为必传
     * @param content,此参数为必传
     */
    @Deprecated
    public void cpReportLog(String eventName, String content) {
        // Passes a null map, so the private overload takes its plain-content branch.
        cpReportLog(eventName, content, null);
    }

    /**
     * 上报预定义日志类型
     *
     * @param eventName, 此参数为必传
     * @param map,此参数为必传
     */
    @Deprecated
    public void cpReportLog(String eventName, HashMap<String, String> map) {
        // Passes null content, so a non-null map is serialized to JSON by the private overload.
        cpReportLog(eventName, null, map);
    }

    /**
     * 新版CP 上报事件和Info 打点日志的入口
     *
     * @param eventName, 事件名称
     * @param strInfoList 最多取前5项，以 info1..info5 为键转成Json 格式上报
     */
    public void cpReportEvents(String eventName, List<String> strInfoList) {
        // A null or empty name is rejected before any task is queued; the call only prints and
        // returns.
        if (TextUtils.isEmpty(eventName)) {
            System.out.println("=== eventName is null ===");
            return;
        }
        // Read here rather than inside the task, so event_time is the moment of the call, not the
        // moment the queued task runs.
        final String utcTimeStr = LoggerAppUtils.getUTCTimeStr();

        SLSReportStrategy.INSTANCE.send(() -> {
            try {
                Log log = ReportSpliceParamUtil.getInstance().getCommonLogBody();
                HashMap<String, String> infoMap = new HashMap<>();
                String content;
                log.putContent("event_name", LoggerAppUtils.replaceChar(eventName));
                log.putContent("event_time", utcTimeStr);
                log.putContent("seq_id", LoggerAppUtils.getSLSLogSeqId());
                // A null or empty list leaves custom_content unset. At most five entries are used,
                // keyed info1..info5; e.g. a list of seven gives info1..info5 and drops the last
                // two, while a list of two gives only info1 and info2.
                if (strInfoList != null && !strInfoList.isEmpty()) {
                    int size = strInfoList.size();
                    int realSize = 5;
                    for (int i = 0; i < realSize; i++) {
                        if (size > i) {
                            infoMap.put(String.format(Locale.US, "info%d", (i + 1)), strInfoList.get(i));
                        }
                    }
                    content = LoggerAppUtils.hashMapToJson(infoMap);
                    content = LoggerAppUtils.replaceCharSpaces(content);
                    log.putContent("custom_content", content);
                }

                AliLogerLocalParmsCenter.getInstance().upLoadCPExpeditedLogInfo(log);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 上报预定义日志类型
     *
     * @param eventName, 此参数为必传
     * @param content,   此参数为objInfoMap 和 content 选一
     * @param objInfoMap,此参数为objInfoMap 和 content 选一
     */
    private void cpReportLog(String eventName, String content, HashMap<String, String> objInfoMap) {
        if (TextUtils.isEmpty(eventName)) {
            System.out.println("=== eventName is null ===");
            return;
        }
        final String utcTimeStr = LoggerAppUtils.getUTCTimeStr();

        SLSReportStrategy.INSTANCE.send(() -> {
            try {
                Log log = ReportSpliceParamUtil.getInstance().getCommonLogBody();
                log.putContent("event_name", LoggerAppUtils.replaceChar(eventName));
                log.putContent("event_time", utcTimeStr);

                // The map is used only when content is null or empty; if both are supplied, the
                // content string wins and the map is ignored.
                if (objInfoMap != null && TextUtils.isEmpty(content)) {
                    String mapContent = LoggerAppUtils.hashMapToJson(objInfoMap);
                    mapContent = LoggerAppUtils.replaceCharSpaces(mapContent);
                    log.putContent("custom_content", mapContent);
                } else {
                    String cleanContent = LoggerAppUtils.replaceCharSpaces(content);
                    log.putContent("custom_content", cleanContent);
                }

                AliLogerLocalParmsCenter.getInstance().upLoadCPExpeditedLogInfo(log);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 上报预定义日志类型
     *
     * @param eventName,为必传
     * @param logMessage 日志内容
     * @param logLevel   日志级别
     */
    public void gameCpReportLog(String eventName, String logMessage, int logLevel) {
        // Printed before validation, so rejected calls also appear on stdout.
        System.out.println("===gameCpReportLog eventName ===" + eventName);
        if (TextUtils.isEmpty(eventName)) {
            System.out.println("=== eventName is null ===");
            return;
        }

        final String utcTimeStr = LoggerAppUtils.getUTCTimeStr();

        SLSReportStrategy.INSTANCE.send(() -> {
            try {
                Log log = ReportSpliceParamUtil.getInstance().getCommonLogBody();
                // Unlike the CP paths, the name is stored under log_tag, and the level is stored
                // as its decimal string, e.g. 3 becomes "3".
                log.putContent("log_tag", LoggerAppUtils.replaceChar(eventName));
                log.putContent("event_time", utcTimeStr);
                log.putContent("seq_id", LoggerAppUtils.getSLSLogSeqId());
                log.putContent("log_message", logMessage);
                log.putContent("log_level", logLevel + "");
                // Game logs take the game upload path, not the expedited one used for CP events.
                AliLogerLocalParmsCenter.getInstance().upLoadGameLogInfo(log);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

}
