/*
 * Holds process-wide mutable SDK settings in a lazily created singleton, written mostly by
 * EnvConfigManager.applyConfig. The protocol version code is persisted in a SharedPreferences file
 * named after this class, restored by the constructor, and a change to it posts
 * MESSAGE_PROTO_CHANGED after a delay. The class also keeps the fallback hosts used when config
 * requests fail and helpers that turn version strings into names and numbers.
 */
package sh.lilith.lilithchat.sdk;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.jni.LilithChatInternal;

public class SdkSettings {
    /**
     * Fallback hosts for EnvConfigManager.requestConfig after failed attempts, picked by
     * retryCount modulo the list size; the static block fills it before first use.
     */
    public static final List<String> DEFAULT_HOSTS = new ArrayList<String>();
    private static volatile SdkSettings instance;

    static {
        DEFAULT_HOSTS.add("imenv.chatsdk.example");
        DEFAULT_HOSTS.add("imenv-bak.chatsdk.example");
    }

    public boolean autoReconnect = true;
    public boolean debugEnabled = false;
    public boolean logEnabled = false;
    public boolean secureMode = false;
    public boolean cacheEnabled = false;
    public boolean giftEnabled = false;
    public boolean useBackupHosts = false;

    private String region;
    private String host;
    private int port;
    private String channel;
    private String serverUrl; // use as EnvType
    private static final int SDK_VERSION_MAJOR = 4;
    private static final int SDK_VERSION_MINOR = 6;
    private static final int SDK_VERSION_BUILD = 45;
    private boolean proxyEnabled = false;
    private boolean ready;
    private String sessionId;
    private String protoVersion;

    // protoVersion的code
    // 0 ： V1
    // 1 ： V2
    private int protoVersionCode;
    /**
     * Built once per instance from the fixed version constants, so it ends in "_4.6.45".
     */
    private String userAgent = String.format(
            Locale.getDefault(),
            "LilithChat_%s",
            SdkSettings.getSdkVersionName()
    );
    private String serverAddress;
    private String version;

    public JSONArray imConfigArray;
    public JSONArray bizConfigArray;

    public boolean forceUpdate = false;

    public int state = 0;

    public boolean offline = false;

    public boolean debugLog = false;

    public String getServerUrl() {
        return serverUrl;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getProtoVersion() {
        return protoVersion;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getVersion() {
        return version;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public boolean isReady() {
        return ready;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setProtoVersion(String protoVersion) {
        this.protoVersion = protoVersion;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRegion() {
        return this.region;
    }

    private SdkSettings() {
        // Needs LilithChatInternal.getContext() to be non-null, so the first getInstance call must
        // come after the context is set; a missing saved code defaults to 0.
        SharedPreferences sharedPreferences = LilithChatInternal.getContext().getSharedPreferences(SdkSettings.class.getName(), 0);
        if (sharedPreferences.contains("llc_proto_version")) {
            protoVersionCode = sharedPreferences.getInt("llc_proto_version", 0);
        } else {
            protoVersionCode = 0;
        }
    }

    public static SdkSettings getInstance() {
        if (instance == null) {
            synchronized (SdkSettings.class) {
                if (instance == null) {
                    instance = new SdkSettings();
                }
            }
        }
        return instance;
    }

    /**
     * Formats the constants as major.minor.build, giving "4.6.45".
     */
    public static String getSdkVersionName() {
        return String.format(Locale.getDefault(), "%d.%d.%d", SdkSettings.SDK_VERSION_MAJOR, SdkSettings.SDK_VERSION_MINOR, SdkSettings.SDK_VERSION_BUILD);
    }

    /**
     * Encodes the version as major*1000000 + minor*1000 + patch: "2.3.15" gives 2003015 and "2.3"
     * gives 2003000, while null, empty or more than three parts give 0. A non-numeric part throws
     * NumberFormatException, and a part above 999 spills into the next field.
     */
    public static int getVersionCode() {
        String version = SdkSettings.getInstance().version;
        int result = 0;
        if (version == null || version.length() == 0) {
            return 0;
        } else {
            String[] versionArray = version.split("\\.");
            if (versionArray.length == 1) {
                result = (Integer.valueOf(versionArray[0])) * 1000000;
            } else if (versionArray.length == 2) {
                result = Integer.valueOf(versionArray[0]) * 1000000 + Integer.valueOf(versionArray[1]) * 1000;
            } else if (versionArray.length == 3) {
                result = Integer.valueOf(versionArray[0]) * 1000000 + Integer.valueOf(versionArray[1]) * 1000 + Integer.valueOf(versionArray[2]);
            } else {
                return 0;
            }
        }
        return result;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Persists the code on every call, even when unchanged; the change message is posted only when
     * the value differs, 3 seconds later on the background executor, and it carries the new code.
     */
    public void setProtoVersionCode(final int protoVersionCode) {
        boolean isProtoChanged = this.protoVersionCode != protoVersionCode;
        this.protoVersionCode = protoVersionCode;
        SharedPreferences sharedPreferences = LilithChatInternal.getContext().getSharedPreferences(SdkSettings.class.getName(), 0);
        sharedPreferences.edit().putInt("llc_proto_version", protoVersionCode).apply();
        if (isProtoChanged){
            // 协议版本变化后延迟发送通知
            BackgroundExecutor.postDelayed(3000, new Runnable() {
                @Override
                public void run() {
                   MessageDispatcher.getInstance().post(Message2.MessageType.MESSAGE_PROTO_CHANGED,protoVersionCode);
                }
            });
        }

    }

    public int getProtoVersionCode() {
        return protoVersionCode;
    }

    public void logValue(long gameId) {
        String log = String.valueOf(gameId);
    }
}
