package com.galnotra.sdk;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.model.LLHConfiguration;
import com.galnotra.sdk.common.constant.AreaCodeType;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PublisherType;
import com.galnotra.sdk.common.util.LLog;

import java.util.UUID;

/**
 * The SDK as the game sees it. The game creates one flavour (e.g. LilithUILess), which becomes the
 * instance getInstance returns, and initialises it with its Application; then it calls the
 * account entry points and listens through SDKObservers.
 */
public abstract class LilithSDK {

    public static final String TAG = "LilithSDK";

    public static LilithSDK instance;

    public Application application;
    public LLHConfiguration configuration = new LLHConfiguration(PublisherType.TYPE_LILITH, null, null, null);
    public boolean debugMode;
    public boolean showCustomDialog;
    public final String logSessionId = UUID.randomUUID().toString();
    public final ObserverList<SDKObserver> sdkObservers = new ObserverList<>();

    protected LilithSDK() {
        instance = this;
    }

    public static LilithSDK getInstance() {
        return instance;
    }

    /**
     * Called by the game once, with its Application, before any other call.
     */
    public void init(Application application) {
        this.application = application;
        SDKRuntime.getInstance().init(application);
        LLog.setDebug(debugMode || SDKConfig.getConfigParams().isSDKDebug());
        initJniBridge();
    }

    public Application getApplication() {
        return application;
    }

    public void setConfiguration(LLHConfiguration configuration) {
        if (configuration != null) {
            this.configuration = configuration;
        }
    }

    public PublisherType getPublisherType() {
        return configuration.getPublisherType() == null ? PublisherType.TYPE_LILITH : configuration.getPublisherType();
    }

    public AreaCodeType getAreaCodeType() {
        if (configuration.getAreaCodeType() != null) {
            return configuration.getAreaCodeType();
        }
        return isForeign() ? AreaCodeType.TYPE_ABROAD : AreaCodeType.TYPE_DOMESTIC;
    }

    public boolean isForeign() {
        return configuration.getAreaCodeType() != null
                ? configuration.getAreaCodeType() != AreaCodeType.TYPE_DOMESTIC
                : SDKRuntime.getInstance().isForeign();
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        LLog.setDebug(debugMode);
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Whether the game shows its own dialogs for account errors; the SDK's screens then close and
     * leave the error to the game.
     */
    public void setShowCustomDialog(boolean showCustomDialog) {
        this.showCustomDialog = showCustomDialog;
    }

    public boolean isShowCustomDialog() {
        return showCustomDialog;
    }

    /**
     * Closes every SDK screen that is open, e.g. when the game shows its own dialog instead.
     */
    public void closeSDKUI() {
        BaseActivity.finishAll();
    }

    public String getParkEnvId() {
        return TextUtils.isEmpty(configuration.getEnvId()) ? SDKConfig.getEnvId() : configuration.getEnvId();
    }

    public String getLogSessionId() {
        return logSessionId;
    }

    public void addSDKObserver(SDKObserver observer) {
        sdkObservers.registerWithType(observer, observer.type);
    }

    public void removeSDKObserver(SDKObserver observer) {
        sdkObservers.unregister(observer);
    }

    /**
     * args[0] is the event's cmd, the rest its data.
     */
    public void notifySDKObservers(Object[] args) {
        if (args == null || args.length == 0) {
            return;
        }
        Object[] data = new Object[args.length - 1];
        System.arraycopy(args, 1, data, 0, data.length);
        sdkObservers.notifyObservers(new Object[]{args[0], data});
    }

    public void reportTraceLog(String eventName, int level, String logInfo) {
        BaseAnalytics reporter = SDKRuntime.getInstance().getReporter(12);
        if (reporter != null) {
            reporter.reportTraceLog(eventName, "", level, logInfo, true);
        }
    }

    /**
     * Closes a login in the account trace log: its type, the user and whether it registered.
     */
    public void reportEndLogin(int loginType, String appUid, String message, boolean isNewReg) {
        java.util.HashMap<String, String> params = new java.util.HashMap<>();
        params.put("login_type", String.valueOf(loginType));
        params.put("app_uid", appUid);
        params.put("message", message);
        params.put("is_new_reg", String.valueOf(isNewReg));
        LLog.reportAccountTraceLog("login_end", "info", "Account", params);
    }

    /**
     * Asks the game to open its customer-service page with these params (JSON, e.g. an account
     * closure request).
     */
    public void showCustomerServicePage(String params) {
        notifySDKObservers(new Object[]{com.galnotra.sdk.common.constant.Constants.BroadcastConstants.TYPE_SHOW_CUSTOMER_SERVICE_PAGE, params});
    }

    public abstract void initJniBridge();

    public abstract void startLogin(Activity activity);

    public abstract void startLogin(Activity activity, int loginInterface);

    public abstract void startCodeTest(Activity activity, String msg);

    public abstract void bindLogin(Activity activity, LoginType type);

    public abstract void startBindAccount(Activity activity);

    public abstract void startSwitchAccount(Activity activity);

    public abstract void startSwitchAccount(Activity activity, LoginType type);

    public abstract void showSwitchAccount(Activity activity);

    public abstract void switchOrLinkAccount(Activity activity);

    public abstract void startSendEmailCode(Activity activity, String email);

    public abstract void startBindEmail(Activity activity, String email, String code);

    public abstract void startBindEmailUseSDK(Activity activity);
}
