package com.galnotra.sdk.base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;

import com.galnotra.sdk.AbstractJsInvoker;
import com.galnotra.sdk.AccountRequestSender;
import com.galnotra.sdk.BaseAnalytics;
import com.galnotra.sdk.ActivityResultCallback;
import com.galnotra.sdk.BindHandler;
import com.galnotra.sdk.DatabaseHelper;
import com.galnotra.sdk.FileRequestSender;
import com.galnotra.sdk.FirebaseIdCallback;
import com.galnotra.sdk.HeartBeatHandler;
import com.galnotra.sdk.HttpsEngine;
import com.galnotra.sdk.LilithSDKProxy;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.ManagerFactory;
import com.galnotra.sdk.ObserverList;
import com.galnotra.sdk.ProtoHandler;
import com.galnotra.sdk.ReporterCenter;
import com.galnotra.sdk.SteamLoginHandler;
import com.galnotra.sdk.ThirdPartyUserManager;
import com.galnotra.sdk.ThreadedUpdater;
import com.galnotra.sdk.UserSession;
import com.galnotra.sdk.VerifyCodeHandler;
import com.galnotra.sdk.VersionCheckManager;
import com.galnotra.sdk.VersionQueryHandler;
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.manager.ThreadManager;
import com.galnotra.sdk.base.model.ConfigParmsInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.model.UserInfo;
import com.galnotra.sdk.base.strategy.pay.google.GooglePayManager;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.logalihelper.AliLogApplication;
import com.galnotra.sdk.logalihelper.SdkInitializer;
import com.galnotra.sdk.logalihelper.helper.ParametersHelper;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's runtime: its application context and configuration, the managers (by index) and
 * protocol handlers (by index) every account, payment and reporting class reaches, the observers
 * of their results, the threads and the HTTPS engine.
 */
public class SDKRuntime {

    public static final String TAG = "SDKRuntime";
    public static final String SP_NAME_IDENTIFIER = "com.galnotra.lilithsdk.identifier",
            KEY_INSTALL_ID = "install_id", KEY_CLOUD_GAME = "lilith_sdk_switcher_cloudgame";

    public static volatile SDKRuntime instance;

    public Context applicationContext;
    public final SparseArray<AbstractJsInvoker> managers = new SparseArray<>();
    public final SparseArray<ProtoHandler> handlers = new SparseArray<>();
    public final ReporterCenter reporterCenter = new ReporterCenter();
    public final ObserverList<ThreadedUpdater> observers = new ObserverList<>();
    public final ThreadManager threadManager = new ThreadManager();
    public final HandlerHelper handlerHelper = new HandlerHelper();
    public final ManagerCenter managerCenter = new ManagerCenter();
    public final ManagerFactory managerFactory = new ManagerFactory();
    public final SparseArray<SQLiteOpenHelper> dbHelpers = new SparseArray<>();
    public HttpsEngine httpsEngine;
    public volatile boolean audit;
    public volatile boolean login;
    public final Map<String, ActivityResultCallback> remoteCallbacks = new ConcurrentHashMap<>();

    public static SDKRuntime getInstance() {
        if (instance == null) {
            synchronized (SDKRuntime.class) {
                if (instance == null) {
                    instance = new SDKRuntime();
                }
            }
        }
        return instance;
    }

    /**
     * Called once by LilithSDK.init with the game's Application.
     */
    public synchronized void init(Application application) {
        applicationContext = application.getApplicationContext();
        SDKConfig.init(applicationContext);
        httpsEngine = new HttpsEngine();
        dbHelpers.put(0, new DatabaseHelper(applicationContext));
        registerManagers();
        registerHandlers();
        startLogService();
    }

    /**
     * The log service: its parameters, a token from the config's hosts, and LLog's remote level.
     */
    private void startLogService() {
        AliLogApplication.getInstance().loggerSDKInit(applicationContext, ParametersHelper.getInstance());
        if (!getConfigParmsInfo().getSdkHostList().isEmpty()) {
            SdkInitializer.getInstance().start(applicationContext);
        }
        LLog.setSLSLogLevel(getConfigParmsInfo().getSlsLogLevel());
    }

    /**
     * Managers by index (8, the version check beside its handler 8, is an index no caller
     * names), then the components the manager factory makes (1 abuse prevention).
     */
    private void registerManagers() {
        registerManager(0, new UserSession());
        registerManager(1, new GooglePayManager());
        registerManager(12, new ThirdPartyUserManager());
        registerManager(8, new VersionCheckManager());
        managerFactory.initComponents();
    }

    /**
     * Handlers by index.
     */
    private void registerHandlers() {
        registerHandler(1, new BindHandler());
        registerHandler(5, new AccountRequestSender());
        registerHandler(8, new VersionQueryHandler());
        registerHandler(9, new HeartBeatHandler());
        registerHandler(16, new VerifyCodeHandler());
        registerHandler(23, new FileRequestSender());
        registerHandler(24, new SteamLoginHandler());
    }

    public void registerManager(int index, AbstractJsInvoker manager) {
        managers.put(index, manager);
        manager.onCreate();
    }

    public void registerHandler(int index, ProtoHandler handler) {
        handlers.put(index, handler);
    }

    public AbstractJsInvoker getManager(int index) {
        return managers.get(index);
    }

    public ProtoHandler getHandler(int index) {
        return handlers.get(index);
    }

    /**
     * The reporter of a type, made by the reporter center when the config enables it.
     */
    public BaseAnalytics getReporter(int type) {
        return reporterCenter.obtainReporter(type);
    }

    public ReporterCenter getReporterCenter() {
        return reporterCenter;
    }

    public ManagerCenter getManagerCenter() {
        return managerCenter;
    }

    /**
     * Database by index: 0 the SDK's own (DatabaseHelper).
     */
    public SQLiteOpenHelper getDBHelper(int index) {
        return dbHelpers.get(index);
    }

    /**
     * Whether the game runs in its store-review build; sent with each login.
     */
    public boolean getAudit() {
        return audit;
    }

    public void setAudit(boolean audit) {
        this.audit = audit;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getPackageName() {
        return applicationContext.getPackageName();
    }

    public ConfigParmsInfo getConfigParmsInfo() {
        return SDKConfig.getConfigParams();
    }

    public HandlerHelper getHandlerHelper() {
        return handlerHelper;
    }

    public ThreadManager getThreadManager() {
        return threadManager;
    }

    public HttpsEngine getHttpsEngine() {
        return httpsEngine;
    }

    public SharedPreferences getSharedPreferences(String name, int mode) {
        return applicationContext.getSharedPreferences(name, mode);
    }

    public boolean isForeign() {
        return SDKConfig.getReadOnlyConfigBundle().getBoolean(Constants.ConfigConstants.KEY_INFO_SDK_IS_FOREIGN, false);
    }

    /**
     * The game runs on a cloud-gaming platform (config "lilith_sdk_switcher_cloudgame").
     */
    public boolean isCloudGame() {
        return SDKConfig.getReadOnlyConfigBundle().getBoolean(KEY_CLOUD_GAME, false);
    }

    /**
     * The language the game set in its configuration, else the app's.
     */
    public Locale getGameLocale() {
        LilithSDK sdk = LilithSDK.getInstance();
        Locale locale = sdk == null ? null : sdk.configuration.getLocale();
        return locale != null ? locale : AppUtils.getAppLocale(applicationContext);
    }

    /**
     * The logged-in user's info, or null when no one is logged in.
     */
    public UserInfo queryCurrentUserInfo() {
        User user = ((UserSession) getManager(0)).getUser();
        return user == null ? null : user.userInfo;
    }

    public String getParkWayEnvId() {
        return SDKConfig.getEnvId();
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public boolean isLogin() {
        return login;
    }

    /**
     * Adds the device's identifiers to a request's params: the Android id and an install id kept
     * for this installation.
     */
    public void wrapIdentifierInfoToParams(Map<String, String> params) {
        if (params == null || applicationContext == null) {
            return;
        }
        String androidId = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            params.put(Constants.HttpsConstants.ATTR_ANDROID_ID, androidId);
            params.put(Constants.HttpsConstants.ATTR_DEVICE_ID1, androidId);
        }
        params.put(Constants.HttpsConstants.ATTR_INSTALL_ID, getInstallId());
    }

    public synchronized String getInstallId() {
        SharedPreferences preferences = getSharedPreferences(SP_NAME_IDENTIFIER, Context.MODE_PRIVATE);
        String installId = preferences.getString(KEY_INSTALL_ID, null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_INSTALL_ID, installId).apply();
        }
        return installId;
    }

    public static final int REQUEST_SCAN_PERMISSION = 1001;

    /**
     * Scan login needs the camera: asks for it when the app doesn't hold it yet.
     */
    public boolean checkScanPermission(android.app.Activity activity) {
        if (activity.checkSelfPermission(android.Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.requestPermissions(new String[]{android.Manifest.permission.CAMERA}, REQUEST_SCAN_PERMISSION);
        return false;
    }

    public void sendBroadcast(Intent intent) {
        if (applicationContext != null && intent != null) {
            intent.setPackage(applicationContext.getPackageName());
            applicationContext.sendBroadcast(intent);
        }
    }

    public void addObserver(ThreadedUpdater observer) {
        addObserver(observer, ThreadedUpdater.TYPE_CURRENT_THREAD);
    }

    public void addObserver(ThreadedUpdater observer, int type) {
        observers.registerWithType(observer, type);
    }

    public void deleteObserver(ThreadedUpdater observer) {
        observers.unregister(observer);
    }

    public void notifyObservers(int cmd, Object... args) {
        observers.notifyObservers(new Object[]{cmd, args});
    }

    /**
     * Keeps a game callback for a screen started by Intent (ActionHandleActivity); only the returned
     * key travels in the Intent ("action_callback_key").
     */
    public String registerRemoteCallback(ActivityResultCallback callback) {
        String key = UUID.randomUUID().toString();
        remoteCallbacks.put(key, callback);
        return key;
    }

    /**
     * The callback registered under the key, handed out once; null for an unknown key.
     */
    public ActivityResultCallback takeRemoteCallback(String key) {
        return key == null ? null : remoteCallbacks.remove(key);
    }

    /**
     * The Firebase app instance id through the overseas proxy (stored id first, else Firebase);
     * "" when there is no overseas proxy in the build.
     */
    public void initFirebaseId(FirebaseIdCallback callback) {
        try {
            Class<?> proxyClass = Class.forName("com.galnotra.sdk.abroad.LilithSDKAbroadProxy");
            ((LilithSDKProxy) proxyClass.newInstance()).initFirebaseId(applicationContext, callback);
        } catch (ReflectiveOperationException | ClassCastException e) {
            LLog.w(TAG, "initFirebaseId: ", e);
            callback.onResult("");
        }
    }
}
