/*
 * Builds the SDK's own internal log records for app launch, device extra id, install, errors and
 * custom events, and hands each one to AliLogerLocalParmsCenter for upload. Every method asks
 * LogProducerHolder for a fresh Log, fills in event_name and event_time or the llh_log_* keys, and
 * then picks either the normal upload path or the error one. The extra-id and install events are
 * gated by LogUtils checks so they are sent once, and app launch clears the launch flag after
 * queuing. The three public uploadLog methods all end in uploadLogWithCustomContent and differ
 * only in how they build the custom_content string.
 */
package com.galnotra.sdk.logalihelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.aliyun.sls.android.producer.Log;
import com.galnotra.sdk.logalihelper.base.AliLogerInteriorCallBack;
import com.galnotra.sdk.logalihelper.helper.ParametersHelper;
import com.galnotra.sdk.logalihelper.loggercenter.AliLogerLocalParmsCenter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 内部日志管理
 */
public class AliLogTrackInteriorManager {

    /**
     * Created lazily by getInstance with double-checked locking; volatile lets the unlocked null
     * test see a fully constructed object.
     */
    public static volatile AliLogTrackInteriorManager instance;


    public static AliLogTrackInteriorManager getInstance() {
        if (instance == null) {
            synchronized (AliLogTrackInteriorManager.class) {
                if (instance == null) {
                    instance = new AliLogTrackInteriorManager();
                }
            }
        }
        return instance;
    }


    /**
     * The arguments go to sendInteriorErrorLog in order, so message is stored under
     * llh_log_message, stackTrace under llh_log_level and causeClass under llh_log_tag, and this
     * record takes the error upload path.
     */
    public void uploadErrorNewLog(String message, String stackTrace, String causeClass, HashMap<String, String> extra) {
        sendInteriorErrorLog(message,stackTrace,causeClass, extra);
    }


    /**
     * Sends one app_launch event whose custom_content holds a JSON object of CPU, board, hardware,
     * SoC and GPU strings, then clears the launch flag through LogUtils.
     */
    public void reportAppLaunch() {
        System.out.println("report app_launch");
        Log logItem = LogProducerHolder.getInstance().newLog();

        HashMap<String, String> stringStringHashMap = new HashMap<>();
        logItem.putContent("event_name", "app_launch");
        logItem.putContent("event_time", LogUtils.getEventTime());

        JSONObject jsonObject = new JSONObject();
        try {
            String cpuModel = LogProducerHolder.getInstance().getCpuModel();
            String androidProductBoard = DeviceInfo.getProductBoard();
            String androidBoardPlatform = DeviceInfo.getBoardPlatform();
            String androidHardware = DeviceInfo.getHardware();
            String androidBootHardware = DeviceInfo.getBootHardware();
            String socModel = ParametersHelper.getInstance().getSocModel();
            String gpuModel = ParametersHelper.getInstance().getGpuModel();

            // Only non-empty values become JSON keys, so a device that reports none of them sends
            // custom_content as an empty object "{}".
            if (!TextUtils.isEmpty(cpuModel)) {
                jsonObject.put("cpu_model", cpuModel);

            }
            if (!TextUtils.isEmpty(androidProductBoard)) {
                jsonObject.put("android_product_board", androidProductBoard);
            }
            if (!TextUtils.isEmpty(androidBoardPlatform)) {
                jsonObject.put("android_board_platform", androidBoardPlatform);
            }
            if (!TextUtils.isEmpty(androidHardware)) {
                jsonObject.put("android_hardware", androidHardware);
            }
            if (!TextUtils.isEmpty(androidBootHardware)) {
                jsonObject.put("android_boot_hardware", androidBootHardware);
            }
            if (!TextUtils.isEmpty(socModel)) {
                jsonObject.put("soc_model", socModel);
            }
            if (!TextUtils.isEmpty(gpuModel)) {
                jsonObject.put("gpu_model", gpuModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String toString1 = jsonObject.toString();
        logItem.putContent("custom_content", toString1);

        try {
            // The common params are first copied into a local map and then merged into the map
            // returned by getContent; a null result skips the merge, and the event still goes out.
            Map<String, String> extra = LogProducerHolder.getInstance().getCommonParams();
            if (extra != null) {
                stringStringHashMap.putAll(extra);

                Map<String, String> en = logItem.getContent();
                //init common params
                en.putAll(stringStringHashMap);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        AliLogerLocalParmsCenter.getInstance().upLoadSDKInteriorLogInfo(logItem);
        // The flag is cleared after the upload has been queued, not after it is confirmed.
        LogUtils.setAppLaunchFlag(false);

    }


    /**
     * 上传Extra日志
     *
     * @param androidId 设备id
     */
    public void reportExtraId(Context context, String androidId, AliLogerInteriorCallBack aliLogerInteriorCallBack) {
        // With a null context nothing is sent and the caller's callback is never invoked.
        if (context == null) {
            return;
        }
        Log loggerItem = null;
        try {
            // The adid is stored on ParametersHelper before the once-only check, so it is updated
            // even when the event has already been sent.
            ParametersHelper.getInstance().setAdid(androidId);
            if (!LogUtils.shouldReportExtraId(context)) {
                android.util.Log.d("ali_sls_dyc", "extra_id_log has report");
                return;
            }
            android.util.Log.d("ali_sls_dyc", "report extra_id_log");

            loggerItem = LogProducerHolder.getInstance().newLog();
            loggerItem.putContent("event_name", "extra_id_log");
            loggerItem.putContent("event_time", LogUtils.getEventTime());

            HashMap<String, String> stringStringHashMap = new HashMap<>();
            // A null or empty androidId is sent as an empty adid string, so the key is always
            // present.
            if (TextUtils.isEmpty(androidId)) {
                stringStringHashMap.put("adid", "");
            } else {
                stringStringHashMap.put("adid", androidId);
            }
            //从map中获取 sdk_version
            Map<String, String> commonParams = LogProducerHolder.getInstance().getCommonParams();
            // Unlike the launch and install events, only sdk_version is taken from the common
            // params, not the whole map.
            if (commonParams != null && commonParams.containsKey("sdk_version")) {
                stringStringHashMap.put("sdk_version", commonParams.get("sdk_version"));
            }
            Map<String, String> extra = loggerItem.getContent();
            //init common params
            extra.putAll(stringStringHashMap);

            // Uses the callback form of the upload so the success handler can record the sent id
            // and then notify the caller.
            AliLogerLocalParmsCenter.getInstance().upLoadSDKInteriorLogInfo(loggerItem, new AliLogerInteriorCallBack() {
                @Override
                public void onSuccess() {
                    try {
                        // On success the current android id from ParametersHelper is written to a
                        // preferences file named after the app package; write errors are ignored
                        // and the caller is still notified.
                        String spfileName = String.format(Locale.US, "%s.lilith.alilogger.extra", context.getPackageName());
                        SharedPreferences sharedPreferences = context.getSharedPreferences(spfileName, 0);
                        sharedPreferences.edit().putString("llhsls_android_id", ParametersHelper.getInstance().getAndroidId()).apply();
                    } catch (Exception e) {
                    }

                    if (aliLogerInteriorCallBack != null) {
                        aliLogerInteriorCallBack.onSuccess();
                    }
                }

                @Override
                public void onFailure() {
                    // The caller's callback is forwarded before the console message; a null
                    // callback only skips the forwarding.
                    if (aliLogerInteriorCallBack != null) {
                        aliLogerInteriorCallBack.onFailure();
                    }
                    System.out.println("=== reportExtraId report fail report client is null ===");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 上传Extra日志 云游戏
     *
     * @param androidId        设备id
     * @param cloudAndroidDevId 云id
     */
    public void reportExtraIdForCloudGame(Context context,String androidId, String cloudAndroidDevId, AliLogerInteriorCallBack aliLogerInteriorCallBack) {
        if (context == null) {
            return;
        }
        Log loggerItem = null;
        try {
            ParametersHelper.getInstance().setAdid(androidId);
            if (!LogUtils.shouldReportExtraId(context)) {
                android.util.Log.d("ali_sls_dyc", "extra_id_log has report cloud game");
                return;
            }

            android.util.Log.d("ali_sls_dyc", "report extra_id_log cloud game");

            loggerItem = LogProducerHolder.getInstance().newLog();
            //拼接安卓id cloudAndroidDevId
            if (!TextUtils.isEmpty(cloudAndroidDevId)) {
                // This key is only added when the cloud id is non-empty, so a normal extra_id_log
                // and a cloud one differ only in this field.
                loggerItem.putContent("android_id", cloudAndroidDevId);
            }

            loggerItem.putContent("event_name", "extra_id_log");
            loggerItem.putContent("event_time", LogUtils.getEventTime());

            HashMap<String, String> stringStringHashMap = new HashMap<>();
            if (TextUtils.isEmpty(androidId)) {
                stringStringHashMap.put("adid", "");
            } else {
                stringStringHashMap.put("adid", androidId);
            }
            //从map中获取 sdk_version
            Map<String, String> commonParams = LogProducerHolder.getInstance().getCommonParams();
            if (commonParams != null && commonParams.containsKey("sdk_version")) {
                stringStringHashMap.put("sdk_version", commonParams.get("sdk_version"));
            }
            Map<String, String> extra = loggerItem.getContent();
            //init common params
            extra.putAll(stringStringHashMap);

            AliLogerLocalParmsCenter.getInstance().upLoadSDKInteriorLogInfo(loggerItem, new AliLogerInteriorCallBack() {
                @Override
                public void onSuccess() {
                    try {
                        String spfileName = String.format(Locale.US, "%s.lilith.alilogger.extra", context.getPackageName());
                        SharedPreferences sharedPreferences = context.getSharedPreferences(spfileName, 0);
                        sharedPreferences.edit().putString("llhsls_android_id", ParametersHelper.getInstance().getAndroidId()).apply();
                    } catch (Exception e) {

                    }

                    if (aliLogerInteriorCallBack != null) {
                        aliLogerInteriorCallBack.onSuccess();
                    }
                }

                @Override
                public void onFailure() {
                    if (aliLogerInteriorCallBack != null) {
                        aliLogerInteriorCallBack.onFailure();
                    }
                    System.out.println("=== reportExtraId report fail report client is null ===");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 上传安装日志lilith_install
     */
    public void reportInstall(Context context) {
        // The install event is gated by shouldReportInstall and marked reported only after the
        // delayed upload runs.
        try {
            if (!LogUtils.shouldReportInstall(context)) {
                android.util.Log.d("ali_sls_dyc", "doesn't need report lilith_install");
                return;
            }
            // new Handler() binds to the calling thread's Looper, so the caller must run on a
            // thread that has one; otherwise the constructor throws and the catch below swallows
            // it. The 1000 ms delay is a fixed wait before the event is built.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.util.Log.d("ali_sls_dyc", "report lilith_install");
                    Log logItem = LogProducerHolder.getInstance().newLog();
                    HashMap<String, String> stringStringHashMap = new HashMap<>();
                    logItem.putContent("event_name", "lilith_install");
                    logItem.putContent("event_time", LogUtils.getEventTime());

                    try {
                        Map<String, String> extra = LogProducerHolder.getInstance().getCommonParams();
                        if (extra != null) {
                            stringStringHashMap.putAll(extra);

                            Map<String, String> en = logItem.getContent();
                            //init common params
                            en.putAll(stringStringHashMap);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    AliLogerLocalParmsCenter.getInstance().upLoadSDKInteriorLogInfo(logItem);
                    // Marking happens after the upload is queued, so a later call can still send a
                    // second install event if it runs before this delayed task.
                    LogUtils.markInstallReported(context);
                }
            }, 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 上传日志
     *
     * @param eventName 日志内容
     * @param logLevel  日志等级
     * @param logTag    日志标签
     * @param extra     扩展字段
     */
    private void sendInteriorErrorLog(String eventName, String logLevel, String logTag, HashMap<String, String> extra) {
        // An empty message is dropped with a console note; the other fields may be null and are
        // passed through as they are.
        if (TextUtils.isEmpty(eventName)) {
            System.out.println("=== message is null ===");
            return;
        }
        try {
            Log loggerItem = LogProducerHolder.getInstance().newLog();

            loggerItem.putContent("llh_log_message", eventName);
            loggerItem.putContent("llh_log_level", logLevel);
            loggerItem.putContent("llh_log_tag", logTag);

            if (extra != null) {
                Set<Map.Entry<String, String>> entries = extra.entrySet();
                for (Map.Entry<String, String> stringStringEntry : entries) {
                    if (stringStringEntry == null) {
                        System.out.println("=== stringStringEntry is null ===");
                    } else {
                        // Each extra entry becomes its own field with a prefix, e.g. {"scene":
                        // "login"} becomes llh_log_param_scene = login.
                        loggerItem.putContent("llh_log_param_" + stringStringEntry.getKey(), stringStringEntry.getValue());
                    }
                }
            }
            // Internal error logs always take the error upload path, unlike
            // uploadLogWithCustomContent, which picks the path by isUp.
            AliLogerLocalParmsCenter.getInstance().upLoadSDKInteriorErrorLogInfo(loggerItem);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 上传日志
     *
     * @param eventName   日志类型
     * @param logType     日志标签
     * @param logModule   日志内容
     * @param logLevel   日志等级
     * @param isUp 是否紧急上传
     */
    public void uploadLogWithCustomContent(String eventName, String logType, String logModule, int logLevel, boolean isUp) {
        // Records without an event name are dropped silently.
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        try {
            Log logItem = LogProducerHolder.getInstance().newLog();
            // The event name is passed through LogUtils.formatEventName before it is stored, and
            // the custom content through processCustomContent.
            logItem.putContent("event_name", LogUtils.formatEventName(eventName));
            //获取事件标签
            logItem.putContent("event_module_tag", logType);
            logItem.putContent("event_time", LogUtils.getEventTime());
            // The int level is stored as its decimal string, e.g. 3 becomes "3".
            logItem.putContent("log_level", logLevel + "");
            logItem.putContent("custom_content", LogUtils.processCustomContent(logModule));
            // isUp true routes to the error (urgent) upload path, false to the normal one.
            if (isUp) {
                AliLogerLocalParmsCenter.getInstance().upLoadSDKInteriorErrorLogInfo(logItem);
            } else {
                AliLogerLocalParmsCenter.getInstance().upLoadSDKInteriorLogInfo(logItem);
            }

        } catch (Exception e) {

        }
    }


    /**
     * 上传日志
     *
     * @param eventName   日志类型
     * @param logType     日志标签
     * @param logInfo1   内容1
     * @param logLevel   日志等级
     * @param isUp 是否紧急上传
     */
    public void uploadLogWithInfo(String eventName, String logType, String logInfo1, int logLevel, boolean isUp) {
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        // An empty logInfo1 gives empty custom content; otherwise it is wrapped in a one-entry map
        // under the key logInfo and converted by mapToJson.
        String logInfo = "";
        if (!TextUtils.isEmpty(logInfo1)) {
            HashMap<String, String> logInfo_ = new HashMap<>();
            logInfo_.put("logInfo", logInfo1);
            logInfo = LogUtils.mapToJson(logInfo_);
        }
        uploadLogWithCustomContent(eventName, logType, logInfo, logLevel, isUp);
    }


    /**
     * 上传日志
     *
     * @param eventName 日志类型
     * @param logTag 日志标签
     * @param logParameters 参数map
     * @param logLevel 日志等级
     * @param isUp 是否紧急上传
     */
    public void uploadLogWithParameters(String eventName, String logTag, HashMap<String, String> logParameters, int logLevel, boolean isUp) {
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        String logInfo = "";
        // A null parameter map gives empty custom content instead of a JSON body.
        if (logParameters != null) {
            logInfo = LogUtils.mapToJson(logParameters);
        }
        uploadLogWithCustomContent(eventName, logTag, logInfo, logLevel, isUp);
    }
}
