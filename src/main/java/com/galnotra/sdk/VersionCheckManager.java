/*
 * Runs a version query and caches its outcome in a small state machine: idle, processing, success
 * or error. Depending on the state, requestVersion starts the query, reports that one is in
 * progress, or replays the cached info or error to the caller. The query is sent through handler
 * 8. The registered result dispatcher receives the answer, builds a VersionInfo or records an
 * error, notifies the stored listener and then unregisters itself. onCreate resets the state to
 * idle and registers the dispatcher, so it must run before the first request.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.common.util.LLog;

import java.util.Map;

import org.json.JSONObject;

public class VersionCheckManager extends AbstractJsInvoker {
    public static final String TAG = "VersionCheckManager";
    /**
     * Volatile so that reads outside the synchronized methods see the latest state.
     */
    public volatile int state;
    public VersionInfo versionInfo;
    public int errorCode;
    public String errorMessage;
    /**
     * The last listener accepted by requestVersion; it receives the query outcome when it arrives.
     */
    public VersionCheckListener listener;

    public static final int STATE_IDLE = 0;
    public static final int STATE_PROCESSING = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_ERROR = 3;

    @Override
    public void onCreate() {
        LLog.d(TAG, "onCreate: ");
        resetToIdle();
        SDKRuntime.getInstance().addObserver(requestCallback, 0);
    }

    @Override
    public void onDestroy() {
        SDKRuntime.getInstance().deleteObserver(requestCallback);
    }

    /**
     * Marks the state as processing and clears old results before the query is sent; the cast
     * requires handler 8 to be a VersionQueryHandler.
     */
    public void checkVersion() {
        LLog.d(TAG, "checkVersion: ");
        resetToProcessing();
        ((VersionQueryHandler) SDKRuntime.getInstance().getHandler(8)).queryVersion();
    }

    /**
     * Requests version check info and notifies listener.
     *
     * @param listener the listener
     */
    public synchronized void requestVersion(VersionCheckListener listener) {
        // A null listener does nothing. While a query is processing, the stored listener is kept
        // and the new caller gets error -1 with the message "STATE_PROCESSING" instead of waiting
        // for the result.
        if (listener != null) {
            if (state != STATE_PROCESSING) {
                this.listener = listener;
            }
            // Example: the first call while idle starts the query, and the dispatcher later calls
            // onVersionChecked; a call after success gets the cached info at once without a new
            // query.
            switch (state) {
                case STATE_IDLE:
                    checkVersion();
                    break;
                case STATE_PROCESSING:
                    listener.onError(-1, "STATE_PROCESSING");
                    break;
                case STATE_SUCCESS:
                    listener.onVersionChecked(versionInfo);
                    break;
                case STATE_ERROR:
                    LLog.re(TAG,
                            "version check failed, errcode = " + errorCode);
                    listener.onError(errorCode, errorMessage);
                    break;
            }
        }
    }

    private synchronized void resetToIdle() {
        setState(STATE_IDLE);
        versionInfo = null;
        errorCode = 0;
        errorMessage = null;
    }

    private synchronized void resetToProcessing() {
        setState(STATE_PROCESSING);
        versionInfo = null;
        errorCode = 0;
        errorMessage = null;
    }

    /**
     * Holding the lock makes the state change and the stored info visible together to
     * requestVersion.
     */
    private synchronized void onVersionInfoReady(VersionInfo info) {
        setState(STATE_SUCCESS);
        this.versionInfo = info;
        VersionCheckListener l = getListener();
        if (l != null) {
            l.onVersionChecked(info);
        }
    }

    /**
     * An error stays cached and later requests replay it, because only onCreate returns the state
     * to idle.
     */
    private synchronized void onRequestError(int code, String message) {
        setState(STATE_ERROR);
        errorCode = code;
        errorMessage = message;
        VersionCheckListener l = getListener();
        if (l != null) {
            l.onError(errorCode, errorMessage);
        }
    }

    private void setState(int state) {
        this.state = state;
    }

    private VersionCheckListener getListener() {
        return listener;
    }

    public ResultDispatcher requestCallback = new ResultDispatcher() {
        @Override
        public void handleJsonResult(JSONObject jsonObject) {
            LLog.d(TAG, "onSuccess: ");
            // Each field is read only if present: missing booleans become false, missing strings
            // become null and a missing eula_version becomes -1.
            boolean upgrade =
                    jsonObject.has("upgrade") ? jsonObject.optBoolean("upgrade") : false;
            boolean notify =
                    jsonObject.has("notify") ? jsonObject.optBoolean("notify") : false;
            String msg = jsonObject.has("msg") ? jsonObject.optString("msg") : null;
            String url = jsonObject.has("url") ? jsonObject.optString("url") : null;
            boolean codeNecessary = jsonObject.has("is_code_necessary")
                    ? jsonObject.optBoolean("is_code_necessary") : false;
            String codeUrl = jsonObject.has("code_url")
                    ? jsonObject.optString("code_url") : null;
            long eulaVersion =
                    jsonObject.has("eula_version") ? jsonObject.optLong("eula_version") : -1;

            VersionInfo info = new VersionInfo();
            info.setUpgrade(upgrade);
            info.setNotify(notify);
            info.setMessage(msg);
            info.setUrl(url);
            info.setActivateCode(codeNecessary);
            info.setQueryActivateCodeUrl(codeUrl);
            info.setEulaVersion(eulaVersion);
            onVersionInfoReady(info);
            // The dispatcher removes itself after the first answer, success or failure, so only
            // onCreate registers it again.
            SDKRuntime.getInstance().deleteObserver(requestCallback);
        }

        @Override
        public void handleMapResult(Map<String, String> params, int reqType) {
            // The request type is recorded as the error code, with no message.
            onRequestError(reqType, null);
            SDKRuntime.getInstance().deleteObserver(requestCallback);
        }
    };

    /**
     * The setters are private, so only the enclosing manager fills it and callers read it through
     * the getters.
     */
    public static class VersionInfo {
        public boolean upgrade;
        public boolean notify;
        public boolean activateCode;
        public String message;
        public String url;
        public String queryActivateCodeUrl;
        /**
         * A boxed Long; the dispatcher always sets it, using -1 when the response has no version.
         */
        public Long eulaVersion;

        public boolean isUpgrade() {
            return upgrade;
        }

        private void setUpgrade(final boolean upgrade) {
            this.upgrade = upgrade;
        }

        public boolean isNotify() {
            return notify;
        }

        private void setNotify(final boolean notify) {
            this.notify = notify;
        }

        public String getMessage() {
            return message;
        }

        private void setMessage(final String message) {
            this.message = message;
        }

        public String getUrl() {
            return url;
        }

        private void setUrl(final String url) {
            this.url = url;
        }

        public boolean isActivateCode() {
            return activateCode;
        }

        private void setActivateCode(final boolean activateCode) {
            this.activateCode = activateCode;
        }

        public String getQueryActivateCodeUrl() {
            return queryActivateCodeUrl;
        }

        private void setQueryActivateCodeUrl(final String queryActivateCodeUrl) {
            this.queryActivateCodeUrl = queryActivateCodeUrl;
        }

        public Long getEulaVersion() {
            return eulaVersion;
        }

        private void setEulaVersion(final Long eulaVersion) {
            this.eulaVersion = eulaVersion;
        }

        @Override
        public String toString() {
            return "{"
                    + "upgrade=" + upgrade
                    + ", notify=" + notify
                    + ", activateCode=" + activateCode
                    + ", msg='" + message + '\''
                    + ", url='" + url + '\''
                    + ", queryActivateCodeUrl='" + queryActivateCodeUrl + '\''
                    + ", eulaVersion=" + eulaVersion
                    + '}';
        }
    }

    /**
     * Receives either the version info or an error code and message, from requestVersion or from
     * the dispatcher.
     */
    public interface VersionCheckListener {
        void onVersionChecked(VersionInfo versionInfo);

        void onError(int errorCode, String errorMessage);
    }

}
