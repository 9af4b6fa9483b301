/*
 * Creates analytics reporters by numeric type and fans SDK events out to them. A static registry
 * maps types to classes loaded by name. createComponent instantiates a type only when
 * isReporterEnabled approves it against the runtime config. Calls reach reporters through
 * obtainReporter from the base class and skip any type that comes back null. Broadcast methods
 * loop over types 1 to 16, and the config-mapped event and revenue paths exclude types 12 and 13,
 * the trace-log and game-debug-log reporters. Many methods wrap their work in dispatchEvent so it
 * runs through ReportDispatcher, while others call the reporter directly on the caller's thread.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.ConfigParmsInfo;
import com.galnotra.sdk.base.model.RoleInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

public class ReporterCenter extends ReporterBase<BaseAnalytics> {
    public final static String TAG = "ReporterCenter";

    /**
     * Static, so it is shared by every instance. registerReporter writes into it, and a later
     * registration for the same type replaces the earlier class.
     */
    public static final Map<Integer, Class<? extends BaseAnalytics>> reporterClasses = new HashMap<>();
    /**
     * Latest deep-link URI, taken from the main activity's intent or a new intent; it may be null.
     */
    public Uri mUri;

    static {
        // Loading by name means a class missing from the build only logs a warning in
        // addReporterClass, and that type stays unregistered. Type 1 gets no entry here.
        addReporterClass(12, "com.galnotra.sdk.base.report.ali.AliTrackInteriorReporter");
        addReporterClass(13, "com.galnotra.sdk.base.report.ali.AliCpReporter");
        addReporterClass(2, "com.galnotra.sdk.base.report.adjust.AdjustReporter");
        addReporterClass(4, "com.galnotra.sdk.base.report.firebase.FirebaseReporter");
        addReporterClass(5, "com.galnotra.sdk.base.report.facebook.FacebookReporter");
        addReporterClass(3, "com.galnotra.sdk.base.report.appsflyer.AppsFlyerReporter");
        addReporterClass(6, "com.galnotra.sdk.base.report.playphone.PlayPhoneReporter");
        addReporterClass(7, "com.galnotra.sdk.base.report.adwords.AdwordsReporter");
        addReporterClass(8, "com.galnotra.sdk.base.report.talkingdata.TalkingDataReporter");
        addReporterClass(16, "com.galnotra.sdk.domestic.reporter.GDTReporter");
        addReporterClass(9, "com.galnotra.sdk.base.report.reyun.ReyunReporter");
        addReporterClass(10, "com.galnotra.sdk.base.report.toutiao.ToutiaoReporter");
        addReporterClass(11, "com.galnotra.sdk.base.report.gdt.GDTReport");
        addReporterClass(14, "com.galnotra.sdk.base.report.kuaishou.KuaishouReporter");
        addReporterClass(15, "com.galnotra.sdk.base.report.baidu.BaiduReporter");
    }

    /**
     * Uses the no-argument constructor. A null class or any reflective failure returns null, which
     * the call sites in this class handle like a disabled reporter.
     */
    public static BaseAnalytics newReporter(Class<? extends BaseAnalytics> c) {
        if (c == null) return null;
        try {
            return c.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void registerReporter(int type, Class<? extends BaseAnalytics> reportClass) {
        if (reportClass != null) {
            reporterClasses.put(type, reportClass);
        }
    }

    /**
     * Empty names are ignored. A Class.forName failure is caught and logged at warning level, and
     * the type is left without an entry.
     */
    public static void addReporterClass(int type, String className) {
        if (TextUtils.isEmpty(className)) return;
        try {
            registerReporter(type, (Class<? extends BaseAnalytics>) Class.forName(className));
        } catch (Exception e) {
            LLog.w("TAG", "addReporterClass fail: " + className);
        }
    }


    @Override
    public BaseAnalytics getReporter(int type) {
        // Builds a new instance on each call without consulting isReporterEnabled; an unregistered
        // type yields null.
        Class<? extends BaseAnalytics> clazz = reporterClasses.get(type);
        return newReporter(clazz);
    }

    /**
     * Only the types isReporterEnabled allows are made.
     */
    @Override
    public BaseAnalytics createComponent(int type) {
        return isReporterEnabled(type) ? getReporter(type) : null;
    }

    /**
     * A metrics event (MetricsReporter) as a trace log of the SDK's log service (type 12).
     */
    public void report(final String event, final int level, final String info, final boolean toErrorLogStore) {
        // The type 12 reporter is looked up inside the dispatched action, so the lookup happens
        // whenever ReportDispatcher runs it.
        dispatchEvent(() -> {
            BaseAnalytics reporter = obtainReporter(12);
            if (reporter != null) {
                reporter.reportTraceLog(event, "metrics", level, info, toErrorLogStore);
            }
        });
    }

    /**
     * Exceptions thrown by the dispatch call itself are printed and not rethrown to the caller.
     */
    private void dispatchEvent(Action runnable) {
        try {
            ReportDispatcher.INSTANCE.dispatch(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public String getActivationToken() {
        try {
            // Looks up the configured pair for the event name activation under type 2 and returns
            // its second element. A null pair or any exception gives null.
            Pair<String, String> pair = ReportUtil.getRealEventName(getConfigInfo(), "activation", 2);
            if (pair != null) {
                return pair.second;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Direct rather than dispatched: the named type's reporter is called on the caller's thread,
     * and nothing happens if that type yields no reporter. The other single-type methods below
     * follow the same pattern.
     */
    public void reportBeginLogin(final int type, final int loginType, final String thirdParty) {
        BaseAnalytics reporter = obtainReporter(type);
        if (reporter != null) {
            reporter.reportBeginLogin(loginType, thirdParty);
        }
    }

    public void reportEndLogin(final int type, final int loginType, final String thirdParty, final String msg, final boolean success) {
        BaseAnalytics reporter = obtainReporter(type);
        if (reporter != null) {
            reporter.reportEndLogin(loginType, thirdParty, msg, success);
        }
    }

    public void reportDownload(final int type, final String serverName, final int status,
                               final String downloadSize, final String downloadTime, final boolean success) {
        BaseAnalytics reporter = obtainReporter(type);
        if (reporter != null) {
            reporter.reportDownload(serverName, status, downloadSize, downloadTime, success);
        }
    }

    /**
     * Direct call; eventValueMap is passed through as a single string.
     */
    public void report(int reportType, String eventType, String eventValueMap) {
        BaseAnalytics reporter = obtainReporter(reportType);
        if (reporter != null) {
            reporter.report(eventType, eventValueMap);
        }
    }

    /**
     * Sends to the one given type with the caller's token, unlike reportRevenueWithName, which
     * looks up per-type names from config.
     */
    public void reportRevenue(final int reportType, String token, final String eventName, final String currency,
                              final double amount, final String... args) {
        dispatchEvent(() -> sendRevenueReport(reportType, token, eventName, currency, amount, args));
    }

    public void reportEventTo(final int reportType, final String token, final String eventName, final String... args) {
        dispatchEvent(() -> sendReport(reportType, token, eventName, args));
    }

    /**
     * Permission results go to type 15 only; exceptions are printed and swallowed.
     */
    public void reportPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            BaseAnalytics baseReporter = obtainReporter(15);
            if (baseReporter != null) {
                baseReporter.onRequestPermissionsResult(requestCode, permissions, grantResults);
                LLog.d(TAG, "reportRequestPermissionsResult");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onMainActivityCreate(Activity mainActivity) {
        // The deep link is stored and announced before the loop, so reporters can read getUri
        // during onMainActivityCreate. A null activity clears the stored URI.
        setDeepLinkUri(mainActivity != null ? mainActivity.getIntent().getData() : null);
        // Types 1 to 16 cover every type registered in the static block.
        for (int type = 1; type <= 16; type++) {
            BaseAnalytics colorReporter = obtainReporter(type);
            if (colorReporter != null) {
                colorReporter.onMainActivityCreate(mainActivity);
            }
        }
    }

    public void onNewIntent(Activity mainActivity, Intent intent) {

        // A null intent clears mUri rather than keeping the previous link.
        Uri intentUri = intent != null ? intent.getData() : null;
        setDeepLinkUri(intentUri);
        for (int type = 1; type <= 16; type++) {
            BaseAnalytics colorReporter = obtainReporter(type);
            if (colorReporter != null) {
                colorReporter.onNewIntent(mainActivity, intent);
            }
        }

    }

    public void onAttachContext(Context base) {
        for (int type = 1; type <= 16; type++) {
            BaseAnalytics colorReporter = obtainReporter(type);
            if (colorReporter != null) {
                colorReporter.onAttachContext(base);
            }
        }
    }

    public final void setDeepLinkUri(Uri uri) {
        mUri = uri;
        if (mUri != null) {
            // Observers receive a two-element array: the code 14 and then the URI string. A null
            // URI is stored but not announced.
            LilithSDK.getInstance().notifySDKObservers(new Object[]{14, mUri.toString()});
        }
    }

    public void reportRoleInfo(RoleInfo roleInfo) {
        BaseAnalytics baseReporter = obtainReporter(12);
        if (baseReporter != null) {
            baseReporter.reportWithRoleInfo(roleInfo);
        }
    }

    /**
     * Dispatched; every type from 1 to 16 that yields a reporter gets reportLogin, including 12
     * and 13.
     */
    public void reportLogin(final User user) {
        dispatchEvent(() -> reportLoginToAll(user));
    }

    /**
     * Trace logs go to type 12 with an empty category, where report above uses metrics.
     */
    public void reportTraceLog(final String apiId, final int status, final String apiPath, final boolean success) {
        dispatchEvent(() -> sendTraceLog(apiId, status, apiPath, success));
    }

    /**
     * Only type 12 receives the request, and the callback is passed on as given. If type 12 yields
     * no reporter, the callback is not called from here.
     */
    public void reportExtraId(String type, ExtraIdCallback callBack) {
        BaseAnalytics baseReporter = obtainReporter(12);
        if (baseReporter != null) {
            baseReporter.reportExtraId(type, callBack);
        }
    }

    public void setAccountInfoToAli(String userName, String channel) {
        BaseAnalytics baseReporter = obtainReporter(12);
        if (baseReporter != null) {
            baseReporter.setAccountInfoToAli(userName, channel);
        }
    }

    /**
     * Game debug logs go to type 13 only, through sendGameDebugLog.
     */
    public void reportGameDebugLog(final String message, final String tag, final int level) {
        dispatchEvent(() -> sendGameDebugLog(message, tag, level));
    }

    /**
     * currency travels through reportRevenueEvent's parameter named sdkEvent and reaches each
     * reporter in the currency position.
     */
    public void reportRevenueWithName(final String eventType, String sdkEvent, String currency, double price, String... args) {
        dispatchEvent(() -> reportRevenueEvent(eventType, currency, price, args));
    }

    public void reportAccountTrace(final String accountType, final String eventName, final String reason, final HashMap<String, String> logParameters) {
        dispatchEvent(() -> sendAccountTraceLog(accountType, eventName, reason, logParameters));
    }

    public void reportEventWithParams(final String eventType, String sdkEvent, final String... params) {
        dispatchEvent(() -> reportEvent(eventType, params));
    }

    /**
     * Returns an empty string, not null, when type 12 yields no reporter.
     */
    public String getAliSessionId() {
        BaseAnalytics baseReporter = obtainReporter(12);
        if (baseReporter != null) {
            return baseReporter.getAliLogSessionId();
        }
        return "";
    }

    public void onActivityPaused(Activity activity) {
        dispatchEvent(() -> notifyPause(activity));
    }

    /**
     * Type 3 gets its application-level init here; the activity-level step is
     * initAppsFlyerOnActivityCreate below.
     */
    public void initAppsFlyer(Context context) {
        try {
            BaseAnalytics reporter = obtainReporter(3);
            if (reporter != null) {
                reporter.initReporter(context);
                LLog.d(TAG, "af init");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reportRegister(User user) {
        dispatchEvent(() -> reportRegisterToAll(user));
    }

    /**
     * Returns null instead of throwing when SDKRuntime fails, which lets the event loops stop
     * cleanly on a missing config.
     */
    public ConfigParmsInfo getConfigInfo() {
        ConfigParmsInfo configParmsInfo;
        try {
            SDKRuntime instance = SDKRuntime.getInstance();
            configParmsInfo = instance.getConfigParmsInfo();
        } catch (Exception e) {
            LLog.e(TAG, "getConfigParamsInfo fail " + e);
            configParmsInfo = null;
        }
        return configParmsInfo;
    }

    /**
     * Dispatched; notifyResume calls doOnResume on each type from 1 to 16 that yields a reporter.
     */
    public void onActivityResumed(Activity mainActivity) {
        dispatchEvent(() -> notifyResume(mainActivity));
    }

    public void initBaidu(Context applicationContext) {
        try {
            BaseAnalytics reporter = obtainReporter(15);
            if (reporter != null) {
                reporter.initWithApplicationContext(applicationContext);
                LLog.d(TAG, "baidu init");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reportVersion(final int type) {
        BaseAnalytics reporter = obtainReporter(type);
        if (reporter != null) {
            reporter.reportGetVersion();
        }
    }

    private void sendRevenueReport(int type, final String token, final String eventName, final String currency, final double amount, final String... args) {
        sendRevenueTo(type, token, eventName, currency, amount, args);
    }

    private void sendReport(int type, final String token, final String eventName, final String... args) {
        sendReportTo(type, token, eventName, args);
    }

    private void sendTraceLog(final String apiId, final int status, final String apiPath, final boolean success) {
        BaseAnalytics reporter = obtainReporter(12);
        if (reporter != null) {
            reporter.reportTraceLog(apiId, "", status, apiPath, success);
        }
    }

    private void sendGameDebugLog(final String message, final String tag, final int level) {
        BaseAnalytics reporter = obtainReporter(13);
        if (reporter != null) {
            reporter.reportGameDebugLog(message, tag, level);
        }
    }

    private void sendAccountTraceLog(final String accountType, final String eventName, final String reason, final HashMap<String, String> logParameters) {
        BaseAnalytics reporter = obtainReporter(12);
        if (reporter != null) {
            reporter.reportAccountTraceLog(accountType, eventName, reason, logParameters);
        }
    }

    private void sendRevenueTo(final int type, String token, final String eventName, final String currency, final double amount, final String... args) {
        BaseAnalytics reporter = obtainReporter(type);
        if (reporter != null) {
            reporter.reportWithRevenue(token, eventName, currency, amount, args);
        }
    }

    private void sendReportTo(final int type, final String token, final String eventName, final String... args) {
        BaseAnalytics reporter = obtainReporter(type);
        if (reporter != null) {
            reporter.report(token, eventName, args);
        }
    }

    /**
     * For each type from 1 to 16 except 12 and 13, ReportUtil.getRealEventName maps eventType to a
     * pair, and the pair's first element is sent as the token and the second as the event name.
     * Types 2 and 3 are skipped when the pair is null or its first element is empty. For example,
     * a pair with an empty first element skips types 2 and 3 but is still sent as-is to type 4.
     */
    private void reportRevenueEvent(String eventType, String sdkEvent, double price, final String[] args) {
        if (TextUtils.isEmpty(eventType)) {
            LLog.re(TAG, "=== reportWithRevenue name is null cant report ===");
            return;
        }
        LLog.d(TAG, "reportWithRevenue name = " + eventType);
        for (int channelId = 1; channelId <= 16; channelId++) {
            if (channelId == 12 || channelId == 13) {
                continue;
            }
            // The config is read again on every pass, and a null result ends the whole loop, not
            // just this type.
            if (getConfigInfo() == null) {
                LLog.e("ReportCenter", "reportJson is null,cant report any");
                return;
            }
            Pair<String, String> eventNamePair = ReportUtil.getRealEventName(getConfigInfo(), eventType, channelId);
            if ((eventNamePair == null || TextUtils.isEmpty(eventNamePair.first))
                    && (channelId == 2 || channelId == 3)) {
                LLog.e("ReportCenter", "Event " + eventType + ", realToken or realName is null,cant report  " + channelId);
                continue;
            }
            sendRevenueTo(channelId, eventNamePair.first, eventNamePair.second, sdkEvent, price, args);
        }
    }

    /**
     * Same routing and skip rules as reportRevenueEvent but without an amount, ending in
     * sendReportTo.
     */
    private void reportEvent(String eventType, final String[] args) {
        if (TextUtils.isEmpty(eventType)) {
            LLog.re(TAG, "=== report name is null cant report ===");
            return;
        }
        for (int channelId = 1; channelId <= 16; channelId++) {
            if (channelId == 12 || channelId == 13) {
                continue;
            }
            if (getConfigInfo() == null) {
                LLog.e("ReportCenter", "configParmsInfo is null,cant report any");
                return;
            }
            Pair<String, String> eventNamePair = ReportUtil.getRealEventName(getConfigInfo(), eventType, channelId);
            if ((eventNamePair == null || TextUtils.isEmpty(eventNamePair.first))
                    && (channelId == 2 || channelId == 3)) {
                LLog.e("ReportCenter", "Event " + eventType + ", realToken or realName is null,cant report  " + channelId);
                continue;
            }
            sendReportTo(channelId, eventNamePair.first, eventNamePair.second, args);
        }
    }

    /**
     * No type is excluded here, unlike the event loops, so 12 and 13 also receive login and
     * register events.
     */
    private void reportLoginToAll(User user) {
        for (int channelId = 1; channelId <= 16; channelId++) {
            BaseAnalytics reporter = obtainReporter(channelId);

            if (reporter != null) {
                reporter.reportLogin(user);
            }
        }
    }

    private void reportRegisterToAll(User user) {
        for (int channelId = 1; channelId <= 16; channelId++) {
            BaseAnalytics reporter = obtainReporter(channelId);
            LLog.d("reportCenter", "report->" + reporter);
            if (reporter != null) {
                LLog.d("reportCenter", "report->" + reporter.getClass().getSimpleName() + " go report register");
                reporter.reportRegister(user);
            }
        }
    }

    /**
     * Runs inside the dispatched action; every type from 1 to 16 that yields a reporter gets
     * doOnPause with the same Activity.
     */
    private void notifyPause(Activity activity) {
        for (int channelId = 1; channelId <= 16; channelId++) {
            BaseAnalytics reporter = obtainReporter(channelId);
            if (reporter != null) {
                reporter.doOnPause(activity);
            }
        }
    }

    private void notifyResume(Activity activity) {
        for (int channelId = 1; channelId <= 16; channelId++) {
            BaseAnalytics reporter = obtainReporter(channelId);
            if (reporter != null) {
                reporter.doOnResume(activity);
            }
        }
    }

    /**
     * Returns the registered class without instantiating it, or null for an unregistered type.
     */
    public final static Class<? extends BaseAnalytics> getReporterClass(int type) {
        return reporterClasses.get(type);
    }

    /**
     * Config gate used by createComponent: every type is off when the application or config is
     * missing. Types 12 and 13 are on once config exists, and 4 follows its report flag alone.
     * Types 2, 3, 6, 7, 10, 11, 14 and 15 need their id or key values non-empty plus their report
     * flag. Type 5 also needs API level 15 or higher, and 1, 8, 9, 16 and any unlisted type are
     * off.
     */
    public static boolean isReporterEnabled(int reporterId) {
        final Application application = LilithSDK.getInstance().getApplication();
        final ConfigParmsInfo configParmsInfo = SDKRuntime.getInstance().getConfigParmsInfo();
        if (application == null || configParmsInfo == null) {
            LLog.e("ReporterCenter", "=== configParmsInfo is null");
            return false;
        }
        switch (reporterId) {
            case 2:
                if (isNonEmpty(configParmsInfo.getAdjustAppToken()) && configParmsInfo.isAdjustReport()) {
                    return true;
                } else {
                    return false;
                }
            case 3:
                if (isNonEmpty(configParmsInfo.getAppFlyerToken()) && configParmsInfo.isAppsFlyerReport()) {
                    return true;
                } else {
                    return false;
                }
            case 4:
                return configParmsInfo.isFireBaseReport();
            case 5:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                        || !isNonEmpty(configParmsInfo.getFacebookAppId())
                        || !configParmsInfo.isFacebookReport()) {
                    return false;
                }
                return true;
            case 6:
                if (isNonEmpty(configParmsInfo.getPaySsionSecretKey()) && configParmsInfo.isPlayPhoneReport()) {
                    return true;
                } else {
                    return false;
                }
            case 7:
                if (isNonEmpty(configParmsInfo.getGoogleConversionId()) && configParmsInfo.isAdwordsReport()) {
                    return true;
                } else {
                    return false;
                }
            case 10:
                if (isNonEmpty(configParmsInfo.getToutiaoAppId()) && configParmsInfo.isTouTiaoReport()) {
                    return true;
                } else {
                    return false;
                }
            case 11:
                if (isNonEmpty(configParmsInfo.getGdtAppKey()) && isNonEmpty(configParmsInfo.getGdtAppId()) && configParmsInfo.isGDTReport()) {
                    return true;
                } else {
                    return false;
                }
            case 12:
            case 13:
                return true;
            case 14:
                if (isNonEmpty(configParmsInfo.getKuaishouAppId())
                        && isNonEmpty(configParmsInfo.getKuaishouAppName())
                        && configParmsInfo.isKuaishouReport()) {
                    return true;
                }
                return false;
            case 15:
                if (!TextUtils.isEmpty(AppUtils.getConfigValue(application, "lilith_sdk_baidu_app_secret_key", String.class, null))
                        && !TextUtils.isEmpty(AppUtils.getConfigValue(application, "lilith_sdk_baidu_app_secret_key", String.class, null))
                        && configParmsInfo.isBaiduReport()) {
                    return true;
                } else {
                    return false;
                }
            default:
                return false;
        }
    }

    public static boolean isNonEmpty(String value) {
        return !TextUtils.isEmpty(value);
    }

    /**
     * Calls flush on the same dispatcher that dispatchEvent hands its actions to.
     */
    public void flushReports() {
        ReportDispatcher.INSTANCE.flush();
    }

    /**
     * The payment methods act on one given type directly, on the caller's thread.
     */
    public void reportPayFailure(final int type) {
        BaseAnalytics reporter = obtainReporter(type);
        if (reporter != null) {
            reporter.reportPayFailed();
        }
    }

    public void reportPaySuccess(final int type) {
        BaseAnalytics reporter = obtainReporter(type);
        if (reporter != null) {
            reporter.reportPaySuccess();
        }
    }

    public void reportPrePay(final int type) {
        BaseAnalytics reporter = obtainReporter(type);
        if (reporter != null) {
            reporter.reportPrePay();
        }
    }

    /**
     * Broadcast over types 1 to 16, called directly rather than dispatched.
     */
    public void onAppCreate(Context appContext) {
        for (int type = 1; type <= 16; type++) {
            BaseAnalytics reporter = obtainReporter(type);
            if (reporter != null) {
                reporter.onAppCreate(appContext);
            }
        }
    }

    public final Uri getUri() {
        return mUri;
    }

    /**
     * Activity-level init for type 3; exceptions are printed and swallowed so activity creation
     * continues.
     */
    public void initAppsFlyerOnActivityCreate(Activity activity) {
        LLog.d(TAG, "initAppFlyerOnMainActCreate");
        try {
            BaseAnalytics reporter = obtainReporter(3);
            if (reporter != null) {
                reporter.initOnActivityCreate(activity);
                LLog.d("afReport", "init afReport");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reportInit(final int type) {
        BaseAnalytics reporter = obtainReporter(type);
        if (reporter != null) {
            reporter.reportInit();
        }
    }
}
