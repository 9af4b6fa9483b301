/*
 * Runs a periodic heartbeat for the logged-in user and turns each server reply into a
 * HeartBeatType for the callback passed to the constructor. start registers three observers with
 * SDKRuntime. A login or logout success calls checkAndStart, which, unless the region rules say
 * otherwise, schedules one task on the shared Timer; the task fires at once and then every 60
 * seconds, and the login observer stops any earlier task first. Each tick sends app_uid, app_token
 * and lang through handler slot 9, and the heartbeat observer maps the online_limit field of a
 * reply. heartBeatTask and lastSendTime are read and written both by callers and by the Timer
 * thread.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.AreaCodeType;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.compliance.abuse.HeartBeatCallback;
import com.galnotra.sdk.compliance.abuse.HeartBeatType;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class HeartBeatManager {
    public final static String TAG = "HeartBeatManager";
    /**
     * Minimum gap enforced by shouldSendNow. With a 60-second period it only blocks ticks that
     * fire within half a second of the last send. For example, if stopHeartBeat and checkAndStart
     * run 300 ms after a send, the new task fires at delay 0 and is skipped.
     */
    public static final long INTERVAL_TIME_MS = 500;
    /**
     * One Timer thread serves this object for its whole life. This class cancels tasks but never
     * the timer itself, so a new task can be scheduled after a stop.
     */
    public final Timer timer = new Timer();
    /**
     * Non-null while a task is scheduled; startHeartBeat checks it so a second task is never
     * scheduled on top of the first.
     */
    public TimerTask heartBeatTask;
    /**
     * Wall-clock time of the last accepted send. At 0 the difference from currentTimeMillis far
     * exceeds 500, so the first check passes.
     */
    public long lastSendTime = 0;

    public final LoginObserver loginObserver = new LoginObserver() {
        @Override
        public void onLoginSuccess(int responseCode, Map<String, String> params, JSONObject response) {
            // Clears any task left from an earlier session, because startHeartBeat ignores calls
            // while a task exists. If there is no user, or checkAndStart returns early on the
            // region checks, the heartbeat stays stopped.
            HeartBeatManager.this.stopHeartBeat();
            LLog.d(TAG, "onSuccess: login success");
            // Manager slot 0 is cast to UserSession here and in every other user lookup in this
            // class.
            User user = ((UserSession) SDKRuntime.getInstance().getManager(0)).getCurrentUser();
            if (user != null) {
                checkAndStart();
            }
        }
    };

    public final BooleanResultObserver logoutObserver = new BooleanResultObserver() {
        @Override
        public void onSucceeded(int responseCode, int code, Map<String, String> requestParameters) {
            // A logout success does not stop the task. checkAndStart can only start one, and does
            // nothing while a task is already scheduled.
            checkAndStart();
        }
    };
    public final ResponseObserver2 heartBeatObserver = new ResponseObserver2() {

        @Override
        public void onResultWithMap(boolean succeed, int responseCode, Map<String, String> params, JSONObject json) {
            LLog.d(TAG, "heartbeat response = " + json);
            if (succeed) {
                // A reply without online_limit, or with a value other than the four cases below,
                // produces no callback.
                if (json.has("online_limit")) {
                    final String onlineLimit = json.optString("online_limit", "normal");
                    switch (onlineLimit) {
                        case "normal":
                            callback.onResult(HeartBeatType.TYPE_NORMAL);
                            break;
                        case "guest_timeout":
                            callback.onResult(HeartBeatType.TYPE_GUEST_TIMEOUT);
                            break;
                        case "children_timeout":
                            callback.onResult(HeartBeatType.TYPE_CHILDREN_TIMEOUT);
                            break;
                        case "children_forbidden":
                            callback.onResult(HeartBeatType.TYPE_CHILDREN_FORBIDDEN);
                            break;
                    }
                }
            } else {
                LLog.re(TAG, "heartbeat request failed, " + json);
            }
        }
    };

    /**
     * Set once in the constructor; heartBeatObserver calls it once for each recognized reply.
     */
    public final HeartBeatCallback callback;

    public HeartBeatManager(final HeartBeatCallback callback) {
        this.callback = callback;
    }

    private void startHeartBeat() {
        if (heartBeatTask == null) {
            heartBeatTask = new TimerTask() {
                @Override
                public void run() {
                    sendHeartBeatRequest();
                }
            };
            // Delay 0 sends the first heartbeat immediately, then every 60 000 ms. Fixed-rate
            // scheduling runs late executions back to back to catch up, and shouldSendNow
            // throttles those to one per 500 ms.
            timer.scheduleAtFixedRate(heartBeatTask, 0L, 60 * 1000L);
        }
    }

    private void sendHeartBeatRequest() {
        try {
            // Runs on the Timer thread. The throttle check comes first and updates lastSendTime
            // even when no user turns out to be logged in, so a tick with no user still restarts
            // the 500 ms window.
            final boolean okToSend = shouldSendNow();
            if (!okToSend) {
                LLog.d(TAG, "onAbusePreventionStateChanged: isTimeEnabled");
                return;
            }
            Map<String, String> params = new HashMap<String, String>();
            SDKRuntime.getInstance().wrapIdentifierInfoToParams(params);
            User user = ((UserSession) SDKRuntime.getInstance().getManager(0)).getCurrentUser();
            if (user != null) {

                params.put("app_uid", String.valueOf(user.getAppUid()));
                params.put("app_token", user.getAppToken());
                // lang depends only on the Vietnam feature flag, not on the area code that
                // isVietnamRegion also checks.
                String lang = FeatureChecker.getInstance().isEnabled(SdkFlagType.TYPE_IS_VIETNAM) ? "VIETNAM" : "CN";
                params.put("lang", lang);
                // Any exception here, including a failed cast of handler slot 9, is printed and
                // not rethrown. An exception escaping a TimerTask would end the Timer thread and
                // every later tick.
                HeartBeatHandler handler = (HeartBeatHandler) SDKRuntime.getInstance().getHandler(9);
                handler.requestHeartBeat(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cancels only the current task and clears the reference so a later start can schedule again.
     * With no task scheduled it does nothing.
     */
    public void stopHeartBeat() {
        try {
            if (heartBeatTask != null) {
                heartBeatTask.cancel();
                heartBeatTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when a user is logged in and its userInfo reports identified; the error-level log
     * is written on the true path.
     */
    public boolean isIdentified() {
        boolean identified = false;
        User currentUser = ((UserSession) SDKRuntime.getInstance().getManager(0)).getCurrentUser();
        if (currentUser != null && currentUser.userInfo.isIdentified()) {
            identified = true;
            LLog.e(TAG, "currentUser.userInfo.isIdentified() = onRequestCallback =" + currentUser.userInfo.isIdentified());
        }
        return identified;
    }

    /**
     * Returns true and records now only when more than INTERVAL_TIME_MS has passed. With
     * lastSendTime 10 000, now 10 400 gives 400 and false, while 10 501 gives 501 and true;
     * exactly 500 still returns false.
     */
    public boolean shouldSendNow() {
        final long now = System.currentTimeMillis();
        if (now - lastSendTime > INTERVAL_TIME_MS) {
            lastSendTime = now;
            return true;
        }
        return false;
    }

    /**
     * True only when the Vietnam feature flag is on and the SDK area code equals
     * AreaCodeType.TYPE_VIETNAM. Each false path logs which check failed.
     */
    public boolean isVietnamRegion() {
        if (!FeatureChecker.getInstance().isEnabled(SdkFlagType.TYPE_IS_VIETNAM)) {
            LLog.e(TAG, "Not Vietnam Version");
            return false;
        } else if (AreaCodeType.TYPE_VIETNAM == LilithSDK.getInstance().getAreaCodeType()) {
            return true;
        }
        LLog.e(TAG, "AreaCodeType Not Vietnam");
        return false;
    }

    /**
     * An identified user in the Vietnam build and area gets no heartbeat, and a foreign build
     * outside Vietnam gets none. Otherwise, including a non-foreign build, a logged-in user gets
     * one. Example: a foreign build in the Vietnam area with an unidentified user passes both
     * checks and starts.
     */
    public void checkAndStart() {
        if (isVietnamRegion() && isIdentified()) {
            LLog.d(TAG, "vietnam already identify");
            return;
        }
        if (LilithSDK.getInstance().isForeign() && !isVietnamRegion()) {
            LLog.d(TAG, "abroad but not vietnam");
            return;
        }
        User user = ((UserSession) SDKRuntime.getInstance().getManager(0)).getCurrentUser();
        if (user != null) {
            startHeartBeat();
        }
    }

    /**
     * Only registers observers; no heartbeat runs until a login or logout success calls
     * checkAndStart.
     */
    public void start() {
        LLog.d(TAG, "start HeartBeatManager");
        SDKRuntime.getInstance().addObserver(loginObserver);
        SDKRuntime.getInstance().addObserver(logoutObserver);
        SDKRuntime.getInstance().addObserver(heartBeatObserver);
    }

    /**
     * Unregisters the observers but leaves any scheduled task running; stopHeartBeat is what
     * cancels it.
     */
    public void stop() {
        SDKRuntime.getInstance().deleteObserver(loginObserver);
        SDKRuntime.getInstance().deleteObserver(logoutObserver);
        SDKRuntime.getInstance().deleteObserver(heartBeatObserver);
    }
}
