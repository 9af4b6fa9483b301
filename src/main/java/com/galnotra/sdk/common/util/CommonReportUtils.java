/*
 * Builds the account trace events and reports them through LLog.reportAccountTraceLog, each with
 * its session id under "session_id". An id comes from getNewSessionId and is passed to the
 * login-result and session-end logs, while the switch log takes it as a string. getLastLoginType
 * reads a saved preference and does not touch the logs.
 */
package com.galnotra.sdk.common.util;

import android.content.Context;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.common.constant.Constants;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The account session's trace logs: a session opens with an entry point (getNewSessionId), logs
 * its login results and switches, and ends with a result code.
 */
public class CommonReportUtils {

    /**
     * Seeded from the clock so that ids differ across launches: the seconds count modulo 100000,
     * times 100. A seconds count ending in 00123 gives a seed of 12,300 and a first id of 12,301;
     * the largest seed, 9,999,900, fits an int.
     */
    public static final AtomicInteger sessionSeed = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 100000) * 100);

    public static int getNewSessionId() {
        // Atomic, so concurrent callers each get a distinct id.
        return sessionSeed.incrementAndGet();
    }

    /**
     * The type of the last login that went through, as LoginHandler saves it; "" before any.
     */
    public static String getLastLoginType() {
        try {
            // Any failure reading the preferences also gives "".
            return SDKRuntime.getInstance().getSharedPreferences(Constants.SPConstants.SP_NAME_LAST_LOGINTYPE, Context.MODE_PRIVATE)
                    .getString(Constants.ConstantsAccountKey.ATTR_LAST_LOGIN_TYPE, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static void sendSessionEndLog(int sessionId, int errCode) {
        HashMap<String, String> params = new HashMap<>();
        params.put("session_id", String.valueOf(sessionId));
        params.put("error_code", String.valueOf(errCode));
        // The level is "info" only for error code 0 and "error" for any other code; the same rule
        // holds in sendLoginResultLog.
        LLog.reportAccountTraceLog("account_session_end", errCode == 0 ? "info" : "error", "Account", params);
    }

    public static void sendLoginResultLog(int sessionId, int loginType, int errCode) {
        HashMap<String, String> params = new HashMap<>();
        params.put("session_id", String.valueOf(sessionId));
        params.put("login_type", String.valueOf(loginType));
        params.put("error_code", String.valueOf(errCode));
        LLog.reportAccountTraceLog("login_result", errCode == 0 ? "info" : "error", "Account", params);
    }

    public static void sendSwitchActionLog(String sessionId, int loginType) {
        HashMap<String, String> params = new HashMap<>();
        params.put("session_id", sessionId);
        params.put("login_type", String.valueOf(loginType));
        LLog.reportAccountTraceLog("account_switch", "info", "Account", params);
    }
}
