/*
 * A process-wide singleton whose state is the four producer configs, a queue of waiting logs and
 * three token flags. initInteriorDycClient clears the configs, and refreshConfigToken fills them
 * from an SLSCallbackInfo and replays the queue. Each upload method goes through send, which
 * queues the log, fails it, or hands it to a new LogProducerClient. A 401 or 403 reply calls
 * refreshToken, which starts SdkInitializer again for a new token. configs, pending and context
 * are guarded by the instance lock, while the flags are volatile and also set from outside through
 * their setters.
 */
package com.galnotra.sdk.logalihelper.loggercenter;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.sls.android.producer.Log;
import com.aliyun.sls.android.producer.LogProducerCallback;
import com.aliyun.sls.android.producer.LogProducerClient;
import com.aliyun.sls.android.producer.LogProducerConfig;
import com.galnotra.sdk.logalihelper.SdkInitializer;
import com.galnotra.sdk.logalihelper.base.AliLogerInteriorCallBack;
import com.galnotra.sdk.logalihelper.base.SLSCallbackInfo;
import com.galnotra.sdk.logalihelper.helper.ParametersHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends logs to the log service's stores, as named by the token SdkInitializer fetches: the SDK's own
 * logstore, its error logstore, the expedited store for the game's events and the game's debug
 * store. Logs added before a token has come wait and go out once it does; a send refused as
 * unauthorized fetches a new token.
 */
public class AliLogerLocalParmsCenter {

    /**
     * Indexes into configs. The expedited store writes to the same logstore as the interior one,
     * but through the expedite endpoint when the token names one.
     */
    private static final int TARGET_INTERIOR = 0, TARGET_ERROR = 1, TARGET_EXPEDITED = 2, TARGET_GAME = 3;

    private static final AliLogerLocalParmsCenter instance = new AliLogerLocalParmsCenter();

    private Context context;
    private String gameId;
    private final LogProducerConfig[] configs = new LogProducerConfig[4];
    /**
     * Each entry is {target, log, callback}, kept and replayed in arrival order.
     */
    private final List<Object[]> pending = new ArrayList<>();
    private volatile boolean refreshTokenRequesting;
    /**
     * Starts true so that the first refused send may fetch a token. refreshToken sets it false,
     * and only setRefreshCountUnauthorizedState(true) allows another fetch.
     */
    private volatile boolean refreshCountUnauthorizedState = true;
    private volatile boolean refreshTokenSucceed;

    public static AliLogerLocalParmsCenter getInstance() {
        return instance;
    }

    /**
     * New parameters: the stores wait for the token they will fetch; logs added meanwhile wait too.
     */
    public synchronized void initInteriorDycClient(Context context, String gameId, Object unused) {
        // The application context is kept when there is one, because it outlives the caller's
        // context and is later handed to SdkInitializer.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.gameId = gameId;
        // Old configs are dropped and refreshTokenSucceed is cleared, so later sends wait in
        // pending; logs already waiting stay queued.
        Arrays.fill(configs, null);
        refreshTokenSucceed = false;
    }

    public String getGameId() {
        return gameId;
    }

    public String getAppUid() {
        long uid = ParametersHelper.getInstance().getUserAppUid();
        // "" when no positive uid is set.
        return uid > 0 ? String.valueOf(uid) : "";
    }

    public String getAppToken() {
        return ParametersHelper.getInstance().getAppToken();
    }

    /**
     * The logged-in user, sent with each token request.
     */
    public void setAppUid(String appUid) {
        ParametersHelper helper = ParametersHelper.getInstance();
        // Long.parseLong throws NumberFormatException for null or non-numeric text; the current
        // token is kept.
        helper.initUserInfo(Long.parseLong(appUid), helper.getAppToken());
    }

    public void setAppToken(String appToken) {
        ParametersHelper helper = ParametersHelper.getInstance();
        helper.initUserInfo(helper.getUserAppUid(), appToken);
    }

    public void setRefreshTokenRequesting(boolean requesting) {
        refreshTokenRequesting = requesting;
    }

    public void setRefreshCountUnauthorizedState(boolean state) {
        refreshCountUnauthorizedState = state;
    }

    public void setRefreshTokenSucceed(boolean succeed) {
        refreshTokenSucceed = succeed;
    }

    public boolean isRefreshTokenSucceed() {
        return refreshTokenSucceed;
    }

    /**
     * Points each store at what a fresh token names; then sends what waited for it.
     */
    public void refreshConfigToken(SLSCallbackInfo info) {
        // Without an expedite endpoint, the expedited store uses the main endpoint.
        String expedite = TextUtils.isEmpty(info.getExpedite_endpoint()) ? info.getEndpoint() : info.getExpedite_endpoint();
        List<Object[]> waiting;
        synchronized (this) {
            setUp(TARGET_INTERIOR, info, info.getEndpoint(), info.getProject(), info.getLogstore());
            setUp(TARGET_ERROR, info, info.getEndpoint(), info.getProject(), info.getSdk_error_logstore());
            setUp(TARGET_EXPEDITED, info, expedite, info.getProject(), info.getLogstore());
            setUp(TARGET_GAME, info, info.getEndpoint(), info.getProject_game(), info.getLogstore_game());
            // The queue is copied and cleared under the lock, then replayed outside it so that
            // callbacks and client work don't hold the lock. While refreshTokenSucceed is still
            // false, a replayed log whose store stayed unset goes back into pending.
            waiting = new ArrayList<>(pending);
            pending.clear();
        }
        for (Object[] log : waiting) {
            send((Integer) log[0], (Log) log[1], (AliLogerInteriorCallBack) log[2]);
        }
    }

    private void setUp(int target, SLSCallbackInfo info, String endpoint, String project, String logstore) {
        // A store with no endpoint or logstore keeps the config it already had, which is null
        // after initInteriorDycClient.
        if (TextUtils.isEmpty(endpoint) || TextUtils.isEmpty(logstore)) {
            return;
        }
        configs[target] = new LogProducerConfig(endpoint, project, logstore,
                info.getAccessKeyId(), info.getAccessKeySecret(), info.getSecurityToken());
    }

    public void upLoadSDKInteriorLogInfo(Log log) {
        send(TARGET_INTERIOR, log, null);
    }

    public void upLoadSDKInteriorLogInfo(Log log, AliLogerInteriorCallBack callBack) {
        send(TARGET_INTERIOR, log, callBack);
    }

    /**
     * The error logstore takes logs only when the config's log level is above 0.
     */
    public void upLoadSDKInteriorErrorLogInfo(Log log) {
        if (ParametersHelper.getInstance().getSdkErrorLogStoreEnable()) {
            send(TARGET_ERROR, log, null);
        }
    }

    public void upLoadCPExpeditedLogInfo(Log log) {
        send(TARGET_EXPEDITED, log, null);
    }

    public void upLoadGameLogInfo(Log log) {
        if (ParametersHelper.getInstance().getGameDebugLogStoreEnable()) {
            send(TARGET_GAME, log, null);
        }
    }

    private void send(final int target, final Log log, final AliLogerInteriorCallBack callBack) {
        if (log == null) {
            return;
        }
        LogProducerConfig config;
        synchronized (this) {
            config = configs[target];
            // There are three cases. With no config and refreshTokenSucceed false, the log is
            // queued. With no config but refreshTokenSucceed true, the callback fails and the log
            // is dropped. Otherwise the log is sent.
            if (config == null && !refreshTokenSucceed) {
                pending.add(new Object[]{target, log, callBack});
                return;
            }
        }
        if (config == null) {
            if (callBack != null) {
                callBack.onFailure();
            }
            return;
        }
        // A new client is built for each log, using the config read under the lock.
        new LogProducerClient(config, new LogProducerCallback() {
            @Override
            public void onCall(int resultCode, String reqId, String errorMessage, int logBytes, int compressedBytes) {
                // Unauthorized or forbidden replies ask for a new token. The callback still hears
                // a failure for this log, and the log is not queued again.
                if (resultCode == 401 || resultCode == 403) {
                    refreshToken();
                }
                if (callBack != null) {
                    // Result code 0 counts as success; any other code, including the 401 and 403
                    // above, is a failure.
                    if (resultCode == 0) {
                        callBack.onSuccess();
                    } else {
                        callBack.onFailure();
                    }
                }
            }
        }).addLog(log);
    }

    /**
     * A refused key: fetch a new token once, unless a fetch is already running.
     */
    private void refreshToken() {
        Context current;
        synchronized (this) {
            // Nothing starts when there is no context (before initInteriorDycClient), when a fetch
            // is already running, or when the fetch allowance is spent.
            if (context == null || refreshTokenRequesting || !refreshCountUnauthorizedState) {
                return;
            }
            refreshTokenRequesting = true;
            refreshCountUnauthorizedState = false;
            current = context;
        }
        // Started outside the lock, with the context that was read under it.
        SdkInitializer.getInstance().start(current);
    }
}
