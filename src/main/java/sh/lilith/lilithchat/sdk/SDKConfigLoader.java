/*
 * Fetches and models the server environment configuration. loadConfig posts the request fields as
 * a form to the given URL on one shared OkHttpClient; when the JSON reply reports success, it
 * passes the "env_info" object to createFromServerEnvInfo, which parses it with the
 * ServerEnvConfig(String) constructor. ServerEnvConfig.toString writes the same keys that
 * constructor reads, so a config can be stored as text and parsed back, and IMConfigModel holds
 * one IM host entry. Failures return null and are reported through ErrorReporter and
 * ChatListErrorEmitter.
 */
package sh.lilith.lilithchat.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.report.ErrorReporter;
import sh.lilith.lilithchat.core.log.Logger;
import sh.lilith.lilithchat.lib.util.IoUtils;
import sh.lilith.lilithchat.react.common.ChatListErrorEmitter;

public class SDKConfigLoader {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Volatile so the double-checked lazy creation in getOkHttpClient publishes a fully built
     * client.
     */
    private static volatile OkHttpClient sOkHttpClient;

    /**
     * 创建服务器环境配置项数据
     */
    public static ServerEnvConfig createFromServerEnvInfo(String jsonStr) {
        // Null or empty input and any parse error both yield null, so callers need only one null
        // check.
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        ServerEnvConfig config = null;
        try {
            config = new ServerEnvConfig(jsonStr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return config;
    }

    /**
     * IM配置项数据类
     */
    public static class IMConfigModel {
        public String imHost;
        public int imPort;
        public int detectPort;

        /**
         * 转换为json对象
         */
        public JSONObject toJSONObject() throws JSONException {
            // Writes snake_case keys, the same ones the parsing constructor and EnvConfigManager's
            // cached IM list reader accept.
            JSONObject imConfig = new JSONObject();
            imConfig.put("host", imHost);
            imConfig.put("port", imPort);
            imConfig.put("detect_port", detectPort);
            return imConfig;
        }
    }

    /**
     * 服务器环境配置项数据类
     */
    public static class ServerEnvConfig {
        public int accessType;
        public List<IMConfigModel> imConfigs;
        public List<String> bizConfigs;
        /**
         * Has no builder setter, so configs built from cached fields keep 0 here; only the JSON
         * constructor fills it.
         */
        public int bizDetectPort;
        public String protoVersion;
        public String name;
        public String envId;
        public long gameId;
        public String envType;

        public ServerEnvConfig() {
        }

        public ServerEnvConfig setAccessType(int accessType) {
            this.accessType = accessType;
            return this;
        }

        public ServerEnvConfig setImConfigs(List<IMConfigModel> imConfigs) {
            this.imConfigs = imConfigs;
            return this;
        }

        public ServerEnvConfig setProtoVersion(String protoVersion) {
            this.protoVersion = protoVersion;
            return this;
        }

        public ServerEnvConfig setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public String toString() {
            // Serialises with the keys the parsing constructor expects, with envId under "md5".
            // Null lists become empty arrays, and protoVersion is omitted when null, so a reparse
            // yields "" for it. On a JSONException the method returns "{}", which fails to parse
            // because "biz_detect_port" is required.
            try {
                JSONObject obj = new JSONObject();
                obj.put("access_type", accessType);
                JSONArray imConfigs = new JSONArray();
                if (this.imConfigs != null) {
                    for (IMConfigModel im : this.imConfigs) {
                        imConfigs.put(im.toJSONObject());
                    }
                }
                obj.put("im_configs", imConfigs);
                JSONArray bizConfigs = new JSONArray();
                if (this.bizConfigs != null) {
                    for (String addr : this.bizConfigs) {
                        bizConfigs.put(addr);
                    }
                }
                obj.put("biz_configs", bizConfigs);
                obj.put("biz_detect_port", bizDetectPort);
                if (protoVersion != null) {
                    obj.put("im_proto_version", protoVersion);
                }
                obj.put("name", name);
                obj.put("md5", envId);
                obj.put("game_id", gameId);
                obj.put("type", envType);
                return obj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "{}";
        }

        /**
         * Optional fields default to 0 or "" through the opt getters, while "biz_detect_port" and
         * "game_id" use get methods, so a missing one throws JSONException. A missing array leaves
         * its list null, and im_configs entries that are not objects are skipped.
         */
        public ServerEnvConfig(String result) throws JSONException {
            final JSONObject object = new JSONObject(result);
            accessType = object.optInt("access_type");
            final JSONArray imConfigsArray = object.optJSONArray("im_configs");
            if (imConfigsArray != null) {
                final List<IMConfigModel> imConfigList = new ArrayList<IMConfigModel>();
                for (int i = 0; i < imConfigsArray.length(); ++i) {
                    final JSONObject imConfigObj = imConfigsArray.optJSONObject(i);
                    if (imConfigObj != null) {
                        final IMConfigModel imConfig = new IMConfigModel();
                        imConfig.imHost = imConfigObj.optString("host");
                        imConfig.imPort = imConfigObj.optInt("port");
                        imConfig.detectPort = imConfigObj.optInt("detect_port");
                        imConfigList.add(imConfig);
                    }
                }
                imConfigs = imConfigList;
            }
            final JSONArray bizConfigsArray = object.optJSONArray("biz_configs");
            if (bizConfigsArray != null) {
                final List<String> bizConfigList = new ArrayList<String>();
                for (int i = 0; i < bizConfigsArray.length(); ++i) {
                    bizConfigList.add(bizConfigsArray.optString(i));
                }
                bizConfigs = bizConfigList;
            }
            bizDetectPort = object.getInt("biz_detect_port");
            protoVersion = object.optString("im_proto_version");
            name = object.optString("name");
            envId = object.optString("md5");
            gameId = object.getLong("game_id");
            envType = object.optString("type");
        }

        public ServerEnvConfig setBizConfigs(List<String> bizConfigs) {
            this.bizConfigs = bizConfigs;
            return this;
        }

        public ServerEnvConfig setEnvId(String envId) {
            this.envId = envId;
            return this;
        }

        public ServerEnvConfig setGameId(long gameId) {
            this.gameId = gameId;
            return this;
        }

        public ServerEnvConfig setEnvType(String envType) {
            this.envType = envType;
            return this;
        }
    }

    /**
     * 获取OkHttpClient
     */
    public static OkHttpClient getOkHttpClient() {
        if (sOkHttpClient == null) {
            synchronized (SDKConfigLoader.class) {
                if (sOkHttpClient == null) {
                    // One client for all calls; the pool keeps at most 5 idle connections for 1
                    // minute, with a 5 second connect timeout and 20 second read and write
                    // timeouts.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder().connectionPool(new ConnectionPool(5, 1, TimeUnit.MINUTES));
                    sOkHttpClient = builder.connectTimeout((long)5, TimeUnit.SECONDS)
                            .readTimeout((long)20, TimeUnit.SECONDS)
                            .writeTimeout((long)20, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return sOkHttpClient;
    }

    /**
     * 加载环境配置信息
     */
    public static ServerEnvConfig loadConfig(final String url, final JSONObject postData) {
        // Each JSON field becomes a form field as text through getString, so user_id 0 is sent as
        // "0"; a field that cannot be read is logged and left out.
        final FormBody.Builder formBuilder = new FormBody.Builder();
        Iterator<String> iterator = postData.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                formBuilder.add(key, postData.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final Request request = new Request.Builder().url(url).post(formBuilder.build()).build();
        ServerEnvConfig result = null;
        Response response = null;
        try {
            // execute is synchronous and blocks the calling thread until the reply or a timeout.
            response = SDKConfigLoader.getOkHttpClient().newCall(request).execute();
            if (response.isSuccessful()){
                ResponseBody body = response.body();
                String responseData = null;
                if (body != null) {
                    responseData = body.string();
                }
                if (responseData != null) {
                    Logger.log("Load SDK config = %s", responseData);
                    final JSONObject object = new JSONObject(responseData);
                    // getString throws when "result" is missing, which sends control to the catch
                    // block and reports it as error 1001.
                    final String resultMessage = object.getString("result");
                    // Any result other than "success" returns null without reporting an error.
                    if ("success".equals(resultMessage)) {
                        result = createFromServerEnvInfo(object.getJSONObject("env_info").toString());
                    }
                }
            } else {
                // For a non-2xx reply, the HTTP code and body text are reported, and 1002 is
                // emitted with the HTTP code as its sub code.
                String errorMsg = "code="+response.code();
                ResponseBody body = response.body();
                if (body != null) {
                    errorMsg += "," + body.string();
                }

                ErrorReporter.reportErrorLimited(errorMsg, "llc_log_type_get_server_host");
                ChatListErrorEmitter.getInstance().sendErrCodeWithSubCode(1002, response.code());
            }
        } catch (Exception ex) {
            // Network, timeout and JSON errors all land here and are emitted as 1001 with the
            // exception message.
            Logger.log("Load SDK config = %s", ex.toString());
            ex.printStackTrace();
            ErrorReporter.reportErrorLimited(ex.toString(), "llc_log_type_get_server_host");
            ChatListErrorEmitter.getInstance().emitError(1001, ex.getMessage());
        } finally {
            // The response body is closed on every path once a response exists.
            if (response != null) {
                IoUtils.closeQuietly(response.body());
            }
        }
        return result;
    }
}
