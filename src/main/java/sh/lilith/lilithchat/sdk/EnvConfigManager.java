/*
 * Loads the server environment configuration for an env id and pushes it into the SDK's global
 * settings. initEnv stores the env id and wraps requestConfig in a Task2 whose loader posts it to
 * the background executor; runAfterLoad and triggerReady chain work onto that task so it runs
 * after the task's callback completes. requestConfig first applies a config cached in
 * SharedPreferences when the cached env id matches and no retry is under way. It then fetches
 * fresh config over the network, applies and saves it, and retries every 5 seconds on failure. The
 * singleton, the static retryCount and the SharedPreferences file named after this class are the
 * state these steps share.
 */
package sh.lilith.lilithchat.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.net.HostRotator;
import sh.lilith.lilithchat.net.NetworkUtils;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.functional.ResultMapper;
import sh.lilith.lilithchat.functional.Loader;
import sh.lilith.lilithchat.functional.Task2;
import sh.lilith.lilithchat.functional.ValueCallback2;
import sh.lilith.lilithchat.jni.AccessManager;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.jni.NetworkCheckManager;
import sh.lilith.lilithchat.react.common.ChatListErrorEmitter;
import sh.lilith.lilithchat.session.UserSession;

/**
 * 环境配置管理类
 */
public class EnvConfigManager {

    /**
     * Static and shared across envs. Any non-zero value routes the request to DEFAULT_HOSTS and
     * skips the cached-config path. It is reset when initEnv starts a request or a config loads.
     */
    private static int retryCount = 0;
    /**
     * Created lazily by getInstance with double-checked locking; volatile so other threads never
     * see a partly built instance.
     */
    private static volatile EnvConfigManager instance = null;
    /**
     * Non-null once initEnv has run and never cleared in this class; runAfterLoad does nothing
     * while it is null, and initEnv uses it with envId to refuse a duplicate request.
     */
    private Task2<JSONObject> pendingRequest;
    /**
     * Sent as "env_id" in the request and compared with the cached env id to decide whether the
     * cached config may be applied.
     */
    private String envId;
    private Runnable onConfigReady;

    /**
     * Only stores the callback on the singleton; it runs only after triggerReady is called, not
     * automatically when a load finishes.
     */
    public static void setOnConfigReady(Runnable onConfigReady) {
        getInstance().onConfigReady = onConfigReady;
    }

    /**
     * Reads the business host list that saveConfig wrote as a JSON array of strings. It returns an
     * empty list when there is no context or no saved value; if parsing fails partway, the entries
     * read before the exception are kept.
     */
    private List<String> loadCachedBizList() {
        List<String> bizConfigList = new ArrayList<>();
        Context context = LilithChatInternal.getContext();
        if(context == null){
            return bizConfigList;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(EnvConfigManager.class.getName(), 0);
        String bizsJson = sharedPreferences.getString("llc_load_config_info_v2_biz_list", null);
        if (bizsJson != null) {
            try {
                JSONArray bizList = new JSONArray(bizsJson);
                for (int i = 0; i < bizList.length(); ++i) {
                    String bizInfo = bizList.getString(i);
                    bizConfigList.add(bizInfo);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return bizConfigList;
    }

    /**
     * Rebuilds IM host models from the saved JSON array. It accepts camelCase keys and the
     * snake_case keys written by IMConfigModel.toJSONObject, preferring camelCase when present;
     * missing snake_case keys fall back to "" or 0 through the opt getters.
     */
    private List<SDKConfigLoader.IMConfigModel> loadCachedImList() {
        List<SDKConfigLoader.IMConfigModel> imList = new ArrayList<>();
        Context context = LilithChatInternal.getContext();
        if(context == null){
            return imList;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(EnvConfigManager.class.getName(), 0);
        String imsJson = sharedPreferences.getString("llc_load_config_info_v2_im_list", null);
        if (imsJson != null) {
            try {
                JSONArray imListJson = new JSONArray(imsJson);
                for (int i = 0; i < imListJson.length(); ++i) {
                    JSONObject imJson = imListJson.getJSONObject(i);
                    SDKConfigLoader.IMConfigModel imModel = new SDKConfigLoader.IMConfigModel();
                    imModel.imHost = imJson.has("imHost") ? imJson.getString("imHost") : imJson.optString("host");
                    imModel.imPort = imJson.has("imPort") ? imJson.getInt("imPort") : imJson.optInt("port");
                    imModel.detectPort = imJson.has("detectPort") ? imJson.getInt("detectPort") : imJson.optInt("detect_port");
                    imList.add(imModel);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return imList;
    }

    public static EnvConfigManager getInstance() {
        if (EnvConfigManager.instance == null) {
            synchronized (EnvConfigManager.class) {
                if (EnvConfigManager.instance == null) {
                    EnvConfigManager.instance = new EnvConfigManager();
                }
            }
        }
        return EnvConfigManager.instance;
    }

    /**
     * Chains onConfigReady onto the pending request; does nothing when no callback is set or no
     * request has been created yet.
     */
    public static void triggerReady() {
        if (EnvConfigManager.getInstance().onConfigReady != null) {
            EnvConfigManager.runAfterLoad(EnvConfigManager.getInstance().onConfigReady);
        }
    }

    public boolean isLoggedIn() {
        return UserSession.getInstance().getUser() != null;
    }

    /**
     * 请求服务器环境配置项
     */
    private void requestConfig(final ValueCallback2<JSONObject> callback) {
        // Falls back to user id 0 when no user is logged in, so the request always carries a
        // user_id field.
        long userId = 0;
        if (UserSession.getInstance().getUser() != null) {
            userId = UserSession.getInstance().getUser().userId;
        }
        final JSONObject data = new JSONObject();
        try {
            data.put("env_id", envId);
            data.put("user_id", userId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String url = NetworkCheckManager.getInstance().getConfigUrl();
        // After a failure the request rotates through DEFAULT_HOSTS; with two hosts, retryCount 1
        // picks index 1, retryCount 2 picks index 0, retryCount 3 picks index 1 again.
        if (retryCount > 0) {
            int retryIndex = retryCount % SdkSettings.DEFAULT_HOSTS.size();
            url = "https://" + SdkSettings.DEFAULT_HOSTS.get(retryIndex) + "/api/im/env";
        }
        boolean loadFromLocal = false;

        List<SDKConfigLoader.IMConfigModel> imConfigList = loadCachedImList();
        List<String> bizConfigList = loadCachedBizList();
        // 本地保存
        SharedPreferences sharedPreferences = LilithChatInternal.getContext().getSharedPreferences(EnvConfigManager.class.getName(), 0);
        // These cached fields build the fallback config when the full snapshot is missing, and
        // cachedProtoVersion is later compared with the fresh server value.
        String envIdCache = sharedPreferences.getString("llc_load_config_env_id_v2", null);
        final int cachedAccessType = sharedPreferences.getInt("llc_load_config_access_type_v2", -1);
        final String cachedProtoVersion = sharedPreferences.getString("llc_load_config_info_v2_proto_version", null);
        final String cachedServerName = sharedPreferences.getString("llc_load_config_info_v2_server_name", "");
        final long cachedGameId = sharedPreferences.getLong("llc_load_config_info_v2_server_gameid", 0);
        final String cachedServerEnvType = sharedPreferences.getString("llc_load_config_info_v2_server_env_type", "prod");

        /**
         * 本地缓存数据，第一次进入，立即向服务器拉取数据，不进入本地拉取，其后进入，启动本地初始化即可
         */
        if (retryCount == 0 && envIdCache != null && envIdCache.equals(envId)) {
            // Reached only on the first attempt and only when the cached env id equals the
            // requested one; the full JSON snapshot is preferred over the separately saved fields.
            String cachedJson = sharedPreferences.getString("llc_load_config_info_v2_all", "");
            SDKConfigLoader.ServerEnvConfig cachedConfig = null;
            if (!TextUtils.isEmpty(cachedJson)) {
                // createFromServerEnvInfo returns null on a parse error, and applyConfig ignores
                // null, so a broken snapshot applies no settings here while the cached backup
                // hosts are still applied.
                cachedConfig = SDKConfigLoader.createFromServerEnvInfo(cachedJson);
            } else {
                cachedConfig = new SDKConfigLoader.ServerEnvConfig()
                        .setAccessType(cachedAccessType)
                        .setBizConfigs(bizConfigList)
                        .setImConfigs(imConfigList)
                        .setGameId(cachedGameId)
                        .setProtoVersion(cachedProtoVersion)
                        .setName(cachedServerName)
                        .setEnvId(envIdCache)
                        .setEnvType(cachedServerEnvType);
            }
            // With loadFromLocal set, a later network result updates settings without completing
            // the callback a second time and without renewing the socket.
            loadFromLocal = true;
            applyConfig(cachedConfig);
            applyBackupHosts(imConfigList, bizConfigList);
            // Completes the task early so work queued through runAfterLoad can run with the cached
            // values while the network fetch continues on this thread.
            callback.accept(null);
        }

        SDKConfigLoader.ServerEnvConfig config = null;
        if (NetworkUtils.isNetworkConnected(LilithChatInternal.getContext())) {
            // Blocking HTTP call; it runs on the background executor thread that initEnv's loader
            // posted requestConfig to.
            config = SDKConfigLoader.loadConfig(url, data);
        } else {
            // Without a network, config stays null, so the retry branch below schedules another
            // attempt.
            ChatListErrorEmitter.getInstance().sendErrCode(1000);
        }


        boolean needNotice = false;
        if (config != null) {
            retryCount = 0;
            // A notice is needed when no protocol version was cached, or when the cached one
            // differs from the server's, ignoring case.
            if (!TextUtils.isEmpty(cachedProtoVersion)
                    && cachedProtoVersion.equalsIgnoreCase(config.protoVersion)) {
            } else {
                needNotice = true;
            }
            if (config.imConfigs != null && config.imConfigs.size() > 0) {
                //判断本次获取到的IM服务器地址和本地的是否一致
                String currentHost = SdkSettings.getInstance().getHost();
                int currentPort = SdkSettings.getInstance().getPort();
                if (TextUtils.isEmpty(currentHost)
                        || !currentHost.equalsIgnoreCase(config.imConfigs.get(0).imHost)
                        || currentPort != config.imConfigs.get(0).imPort) {
                    needNotice = true;
                }
            }

            // Order matters: apply the settings, install the backup hosts, then persist so the
            // next start can take the cache path.
            applyConfig(config);
            applyBackupHosts(config.imConfigs, config.bizConfigs);
            saveConfig(config);
            if (!loadFromLocal) {
                if (needNotice) {
                    // Chained onto the pending task, so the socket is renewed only once the
                    // callback below completes the task.
                    EnvConfigManager.runAfterLoad(new Runnable() {
                        @Override
                        public void run() {
                            LilithChatInternal.renewSocket();
                        }
                    });
                }
                callback.accept(null);
            }
        } else {
            // Each failed attempt increments the shared counter; on the tenth consecutive failure
            // the method returns without scheduling another attempt.
            retryCount = retryCount + 1;
            if (retryCount == 10) {
                return;
            }
            // The retry runs 5 seconds later with retryCount above zero, so it targets a default
            // host and skips the cache branch.
            BackgroundExecutor.postDelayed(5000, new Runnable() {
                @Override
                public void run() {
                    requestConfig(callback);
                }
            });
        }
    }

    /**
     * 解析Config信息并应用
     */
    private void applyConfig(SDKConfigLoader.ServerEnvConfig config) {
        // A null config applies nothing.
        if (config != null) {
            // The access type goes both to AccessManager and to the native layer.
            AccessManager.getInstance().setAccessType(config.accessType);
            LilithChatInternal.setAccessType(config.accessType);

            if (config.imConfigs != null && config.imConfigs.size() > 0) {
                SdkSettings.getInstance().setHost(config.imConfigs.get(0).imHost);
                SdkSettings.getInstance().setPort(config.imConfigs.get(0).imPort);
            }

            if (config.bizConfigs != null && config.bizConfigs.size() > 0) {
                SdkSettings.getInstance().setChannel(config.bizConfigs.get(0));
            }

            // "v2" maps to code 1, and anything else, including null or "", maps to 0;
            // setProtoVersionCode persists the code and posts a change message when it differs.
            if (config.protoVersion != null && config.protoVersion.equals("v2")) {
                SdkSettings.getInstance().setProtoVersionCode(1);
            } else {
                SdkSettings.getInstance().setProtoVersionCode(0);
            }

            LilithChatInternal.setProtoVersion(SdkSettings.getInstance().getProtoVersionCode());
            SdkSettings.getInstance().setProtoVersion(config.protoVersion);

            // Config fields land in differently named settings: envId becomes the region and
            // envType goes into serverUrl, which SdkSettings uses as the env type.
            SdkSettings.getInstance().setServerAddress(config.name);
            SdkSettings.getInstance().setRegion(config.envId);
            SdkSettings.getInstance().logValue(config.gameId);
            SdkSettings.getInstance().setServerUrl(config.envType);
        }
    }

    /**
     * 请求环境配置
     */
    public static boolean initEnv(String envId) {
        // Locks the same class monitor as getInstance's slow path; the lock is reentrant, so the
        // nested getInstance call cannot deadlock.
        synchronized (EnvConfigManager.class) {
            final EnvConfigManager manager = EnvConfigManager.getInstance();
            boolean isRequesting = manager.pendingRequest != null;
            boolean isSameEnvId = !TextUtils.isEmpty(envId) && envId.equals(manager.envId);
            // A repeat call with the same non-empty env id is rejected once a task exists, but a
            // different or empty id replaces the task. For example, initEnv("a") returns true, a
            // second initEnv("a") returns false, and then initEnv("b") returns true.
            if (isRequesting && isSameEnvId) {
                return false;
            }
            manager.envId = envId;
            retryCount = 0;
            // The loader posts requestConfig to the background executor so the blocking network
            // call runs off the calling thread.
            manager.pendingRequest = Task2.create(new Loader<JSONObject>() {
                @Override
                public void load(final ValueCallback2<JSONObject> callback) {
                    BackgroundExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            manager.requestConfig(callback);
                        }
                    });
                }
            });
            return true;
        }
    }

    /**
     * 异步获取配置后执行操作
     */
    public static void runAfterLoad(final Runnable callback) {
        // With no task yet, the callback is dropped rather than deferred.
        if (EnvConfigManager.getInstance().pendingRequest == null) {
            return;
        }
        // The mapper ignores the result, which requestConfig always passes as null, runs the
        // callback and returns null.
        EnvConfigManager.getInstance().pendingRequest.then(new ResultMapper<JSONObject>() {
            @Override
            public JSONObject apply(JSONObject result) {
                callback.run();
                return null;
            }
        });
    }

    /**
     * 设置备份修改数据
     */
    public void applyBackupHosts(List<SDKConfigLoader.IMConfigModel> imsConfig, List<String> bizConfig) {
        // Null or empty lists leave the backup hosts already installed unchanged.
        if (imsConfig != null && imsConfig.size() > 0){
            LilithChatInternal.setBackupHosts(imsConfig);
        }

        if (bizConfig != null && bizConfig.size() > 0){
            HostRotator.getInstance().setHosts(bizConfig);
        }
    }

    /**
     * 保存配置信息
     */
    public void saveConfig(SDKConfigLoader.ServerEnvConfig config) {
        // Each key is written with its own apply, and empty lists or empty strings skip their key,
        // so previously saved values for those keys remain.
        if (config != null) {
            Context context = LilithChatInternal.getContext();
            if(context == null){
                return;
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences(EnvConfigManager.class.getName(), 0);
            if (config.imConfigs != null && config.imConfigs.size() > 0) {
                JSONArray imConfigs = new JSONArray();
                for (SDKConfigLoader.IMConfigModel im : config.imConfigs) {
                    try {
                        // An IM entry that fails to serialise is skipped, and the rest are still
                        // saved.
                        imConfigs.put(im.toJSONObject());
                    } catch (JSONException ignored) {
                    }
                }
                String imsJson = imConfigs.toString();
                if (imsJson != null) {
                    sharedPreferences.edit().putString("llc_load_config_info_v2_im_list", imsJson).apply();
                }
            }

            if (config.bizConfigs != null && config.bizConfigs.size() > 0) {
                JSONArray bizConfigs = new JSONArray();
                for (String bizInfo : config.bizConfigs) {
                    bizConfigs.put(bizInfo);
                }
                String bizsJson = bizConfigs.toString();
                if (bizsJson != null) {
                    sharedPreferences.edit().putString("llc_load_config_info_v2_biz_list", bizsJson).apply();
                }
            }

            sharedPreferences.edit().putInt("llc_load_config_access_type_v2", config.accessType).apply();

            if (!TextUtils.isEmpty(config.protoVersion)) {
                sharedPreferences.edit().putString("llc_load_config_info_v2_proto_version", config.protoVersion).apply();
            }

            if (!TextUtils.isEmpty(config.name)) {
                sharedPreferences.edit().putString("llc_load_config_info_v2_server_name", config.name).apply();
            }

            if (!TextUtils.isEmpty(config.envId)) {
                sharedPreferences.edit().putString("llc_load_config_env_id_v2", config.envId).apply();
            }

            sharedPreferences.edit().putLong("llc_load_config_info_v2_server_gameid", config.gameId).apply();

            // The full snapshot uses the format that ServerEnvConfig(String) parses; requestConfig
            // prefers it over the separate keys when restoring from cache.
            sharedPreferences.edit().putString("llc_load_config_info_v2_all", config.toString()).apply();

            sharedPreferences.edit().putString("llc_load_config_info_v2_server_env_type", config.envType).apply();
        }
    }
}
