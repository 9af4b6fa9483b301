/*
 * Writes to android.util.Log and forwards selected events to remote reporting, under two
 * independent switches. debugEnabled, true by default and set by setDebug, gates only console
 * output. logLevel, 0 by default, gates reporting: each report method returns early unless
 * logLevel is at least its threshold, so nothing is reported until setSLSLogLevel raises it.
 * Reports go either to the reporter from SDKRuntime's getReporter(12) or to
 * LilithSDK.reportTraceLog. Each reporter call sits in a try that prints and swallows exceptions,
 * so a failing reporter does not reach the caller.
 */
package com.galnotra.sdk.common.util

import android.util.Log
import com.galnotra.sdk.LilithSDK
import com.galnotra.sdk.base.SDKRuntime
import java.io.File
import java.util.HashMap
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object LLog {
    const val TAG_PREFIX = "LILITH_LOG_"
    private var debugEnabled = true
    /**
     * A report is sent only when logLevel >= its threshold; with logLevel 2, error (1) and info
     * (2) reports go out but reportTraceDebugLog (3) does not.
     */
    private var errorLevel = 1
    private var infoLevel = 2
    private var warnLevel = 3
    private var logLevel = 0
    @JvmStatic
    fun d(msg: String?) {
        if (debugEnabled) {
            Log.d(TAG_PREFIX, msg?:"")
        }
    }

    @JvmStatic
    fun d(tag: String, msg: String?) {
        if (debugEnabled) {
            Log.d(TAG_PREFIX + tag, msg?:"")
        }
    }

    @JvmStatic
    fun d(tag: String, msg: String, tr: Throwable) {
        if (debugEnabled) {
            Log.d(TAG_PREFIX + tag, msg, tr)
        }
    }

    @JvmStatic
    fun e(tag: String, msg: String?) {
        if (debugEnabled) {
            Log.e(TAG_PREFIX + tag, msg?:"")
        }
    }

    @JvmStatic
    fun e(tag: String, msg: String?, tr: Throwable?) {
        if (debugEnabled) {
            Log.e(TAG_PREFIX + tag, msg, tr)
        }
    }

    @JvmStatic
    fun getDebug(): Boolean {
        return debugEnabled
    }

    @JvmStatic
    fun i(tag: String, msg: String?) {
        if (debugEnabled) {
            Log.i(TAG_PREFIX + tag, msg?:"")
        }
    }

    @JvmStatic
    fun i(tag: String, msg: String?, tr: Throwable?) {
        if (debugEnabled) {
            Log.i(TAG_PREFIX + tag, msg, tr)
        }
    }

    @JvmStatic
    fun re(tag: String, msg: String?) {
        if (debugEnabled) {
            Log.e(TAG_PREFIX + tag, msg?:"")
        }
        // Reporting sits outside the debug check, so re still reports when console output is off,
        // subject only to logLevel.
        reportErrorLog(tag, msg)
    }

    @JvmStatic
    fun re(tag: String, msg: String, tr: Throwable) {
        if (debugEnabled) {
            Log.e(TAG_PREFIX + tag, msg, tr)
        }
        // The Throwable is embedded through its toString, so the report carries its class and
        // message but not the stack trace.
        reportErrorLog(tag, "errMsg = $msg, exception = $tr")
    }

    @JvmStatic
    fun re(tag: String, msg: String, contexts: JSONObject) {
        if (debugEnabled) {
            Log.e(TAG_PREFIX + tag, "$msg=json=$contexts")
        }
        reportErrorLog(tag, "$msg=json=$contexts")
    }

    @JvmStatic
    fun crash(threadId: Long, threadName: String, ex: String) {
        try {
            if (debugEnabled) {
                Log.e(
                    TAG_PREFIX + "crash",
                    "threadId:" + threadId + " threadName= " + threadName + " =Exception=" + ex + "}"
                )
            }
            reportErrorLog(
                "crash",
                "threadId:" + threadId + " threadName= " + threadName + " =Throwable=" + ex + "}"
            )
        } catch (ie: Exception) {
            ie.printStackTrace()
        }
    }

    @JvmStatic
    fun reportAccountTraceLog(
        message: String?,
        logLevel: String?,
        tag: String?,
        logParameters: HashMap<String, String>?
    ) {
        // Passes null so the default infoLevel threshold applies; Java callers need this overload
        // because the five-argument version has no JvmOverloads.
        reportAccountTraceLog(message, logLevel, tag, logParameters, null)
    }

    @JvmStatic
    fun reportAccountTraceLog(
        message: String?,
        logLevel: String?,
        tag: String?,
        logParameters: HashMap<String, String>?,
        specifiedLogLevel: Int? = null
    ) {
        try {
            // this. is needed because the logLevel parameter shadows the field; the elvis binds
            // tighter than <, so the threshold is specifiedLogLevel or, when it is null,
            // infoLevel.
            if (this.logLevel < specifiedLogLevel ?: infoLevel) {
                return
            }
            SDKRuntime.getInstance().getReporter(12)
                .reportAccountTraceLog(message, logLevel, tag, logParameters)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun reportErrorLog(eventName: String?, logInfo: String?) {
        if (logLevel < errorLevel) {
            return
        }
        try {
            SDKRuntime.getInstance().getReporter(12)
                .reportTraceLog(
                    eventName,
                    "",
                    1,
                    logInfo,
                    true
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun reportThirdErrorLog(plat: String, code: String, errMsg: String?) {
        try {
            val pm = HashMap<String, String>()
            pm["service_plat"] = plat
            pm["service_res_code"] = code
            val errorMsg = JSONObject().put("errorMsg", errMsg).toString()
            pm["custom_content"] = errorMsg
            // Passing errorLevel lowers the threshold to 1, so third-party failures are reported
            // at a lower logLevel than ordinary account traces.
            reportAccountTraceLog(
                "third_bad_service", "error",
                "third", pm, errorLevel
            )
            if (debugEnabled) {
                Log.d(TAG_PREFIX, "reportThirdErrorLog: $pm")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun reportTraceDebugLog(eventName: String?, logInfo: String?) {
        if (debugEnabled) {
            // Unlike the other methods, this uses eventName itself as the tag, without TAG_PREFIX.
            Log.d(eventName, logInfo?:"")
        }
        // Gated by warnLevel, the highest threshold, so logLevel must be at least 3.
        if (logLevel < warnLevel) {
            return
        }
        try {
            SDKRuntime.getInstance().getReporter(12)
                .reportTraceLog(
                    eventName,
                    "",
                    2,
                    logInfo,
                    true
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun reportTraceLog(eventName: String?) {
        reportTraceLog(eventName, "")
    }

    @JvmStatic
    fun reportTraceLog(eventName: String?, logInfo: String?) {
        try {
            if (debugEnabled) {
                Log.d(TAG_PREFIX, "$eventName, logInfo = $logInfo")
            }
            if (logLevel < infoLevel) {
                return
            }
           // This overload routes through LilithSDK.reportTraceLog, while the three-argument one
           // below calls the reporter directly with its module name.
           LilithSDK.getInstance().reportTraceLog(eventName, 0, logInfo)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun reportTraceLog(eventName: String?, eventModuleName: String?, logInfo: String?) {
        try {
            if (debugEnabled) {
                Log.d(
                    TAG_PREFIX,
                    "$eventName, eventModuleName = $eventModuleName, logInfo = $logInfo"
                )
            }
            if (logLevel < infoLevel) {
                return
            }
            SDKRuntime.getInstance().getReporter(12)
                .reportTraceLog(eventName, eventModuleName, 0, logInfo, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun setDebug(debug: Boolean) {
        debugEnabled = debug
        try {
            // Without an application the method returns here, leaving debugEnabled at the passed
            // value and skipping the marker-file check.
            if(null == LilithSDK.getInstance().application){
                return
            }
            // a debug marker file in the external files dir forces debug output on
            val filePath: File? =
                LilithSDK.getInstance().application.getExternalFilesDir(null)
            val path = filePath?.path + File.separator + "park_sdk_debug.txt"
            val debugConfigFile = File(path)
            // The file can only switch output on, so setDebug(false) is overridden while it
            // exists.
            if (debugConfigFile.exists()) {
                debugEnabled = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun setSLSLogLevel(level: Int) {
        Log.d(TAG_PREFIX + "LLOG", "setSLSLogLevel: $level")
        // No range check: any int is stored, and 0 or less suppresses every report.
        logLevel = level
    }

     /**
      * Warnings go only to the console; there is no reporting counterpart.
      */
     @JvmStatic
     fun w(tag: String, msg: String?) {
        if (debugEnabled) {
            Log.w(TAG_PREFIX + tag, msg?:"")
        }
    }

     @JvmStatic
     fun w(tag: String, msg: String?, tr: Throwable?) {
        if (debugEnabled) {
            Log.w(TAG_PREFIX + tag, msg, tr)
        }
    }
}
