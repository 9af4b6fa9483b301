package sh.lilith.lilithchat.jni;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.Locale;

import sh.lilith.lilithchat.locale.LocaleHelper;
import sh.lilith.lilithchat.net.NetworkChangeReceiver;
import sh.lilith.lilithchat.sdk.StringResources;
import sh.lilith.lilithchat.session.UserSession;

/**
 * The chat core as the module's Java code sees it: the application context, the login the game
 * hands over, the host Activity of the chat pages, and the calls into the native chat core
 * (packets, encryption, socket, notifications to the game).
 */
public class LilithChatInternal {
    private static volatile LilithChatInternal instance;
    private static Context appContext;

    private Activity hostActivity;

    private LilithChatInternal() {
    }

    /**
     * Called by the game before the chat opens: keeps the application context, starts the
     * native core, loads the chat's texts and emotion packs and listens for network changes.
     */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        if (instance == null) {
            instance = new LilithChatInternal();
            appContext.registerReceiver(new NetworkChangeReceiver(),
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            sh.lilith.lilithchat.lib.emotion.EmotionManager.getInstance().init();
        }
        ChatCoreNative.init(appContext.getFilesDir().getAbsolutePath());
        // The chat's texts follow the saved (else the device's) language.
        Locale locale = LocaleHelper.wrapWithSavedLocale(appContext).getResources().getConfiguration().getLocales().get(0);
        StringResources.getInstance().loadLocale(locale.getLanguage(), locale.getCountry());
    }

    /** The game's login: the session the chat's requests carry, the socket's login, the user's database and own info. */
    public static void login(long uid, String token) {
        UserSession session = UserSession.getInstance();
        session.setUserId(uid);
        session.setToken(token);
        ChatCoreNative.login(uid, token);
        sh.lilith.lilithchat.common.db.DatabaseMigrator.initDatabase(appContext, uid, token);
        sh.lilith.lilithchat.im.storage.ChatMessageStorageManagerCompat.getInstance().setStorageRoot(appContext, uid);
        sh.lilith.lilithchat.sdk.UserDataSync.fetchUserInfo(uid);
    }

    public static LilithChatInternal getInstance() {
        return instance;
    }

    public static Context getContext() {
        return appContext;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** The host Activity of the chat pages registers itself here while it lives. */
    public void setHostActivity(Activity activity) {
        hostActivity = activity;
    }

    public Activity getHostActivity() {
        return hostActivity;
    }

    /** Closes the chat: finishes its host Activity, back to the game. */
    public void close() {
        Activity activity = hostActivity;
        hostActivity = null;
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    public static boolean isIMLoggedIn() {
        return UserSession.hasToken() && ChatCoreNative.isLoggedIn();
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().toLanguageTag().toLowerCase(Locale.ROOT);
    }

    public static String getGoogleAid() {
        return ChatCoreNative.getGoogleAid();
    }

    public static byte[] makeCommonRequestPacket(String content) {
        return ChatCoreNative.makeCommonRequestPacket(content);
    }

    public static byte[] parseCommonResponsePacket(int type, byte[] packet) {
        return ChatCoreNative.parseCommonResponsePacket(type, packet);
    }

    public static void encrypt(byte[] buffer, int offset, int count) {
        ChatCoreNative.crypt(buffer, offset, count);
    }

    public static void decrypt(byte[] buffer, int offset, int count) {
        ChatCoreNative.crypt(buffer, offset, count);
    }

    /** Hands a chat event (code, UTF-8 JSON) to the game. */
    public static void notifyNative(int code, byte[] data) {
        ChatCoreNative.notifyGame(code, data);
    }

    public static void notifyNetworkState(int networkType) {
        ChatCoreNative.setNetworkState(networkType);
    }

    public static void renewSocket() {
        ChatCoreNative.renewSocket();
    }

    public static void setAccessType(int accessType) {
        ChatCoreNative.setAccessType(accessType);
    }

    public static void setProtoVersion(int protoVersion) {
        ChatCoreNative.setProtoVersion(protoVersion);
    }

    /** The IM hosts the env config names, as host:port, for the core's socket to fall back on. */
    public static void setBackupHosts(java.util.List<sh.lilith.lilithchat.sdk.SDKConfigLoader.IMConfigModel> hosts) {
        java.util.List<String> list = new java.util.ArrayList<String>();
        for (sh.lilith.lilithchat.sdk.SDKConfigLoader.IMConfigModel host : hosts) {
            list.add(host.imHost + ":" + host.imPort);
        }
        ChatCoreNative.setBackupHosts(list);
    }

    public static void stop() {
        ChatCoreNative.stop();
    }

    public static void resume() {
        ChatCoreNative.resume();
    }

    /**
     * A packet the chat server pushed through the core's socket: its JSON (SEQ, ACTIONID, DATA)
     * goes to the requests awaiting it, or as a push (SEQ 0) to the message hub.
     */
    public static void onPacketReceived(byte[] packet) {
        byte[] payload = parseCommonResponsePacket(6, packet);
        if (payload == null) return;
        try {
            sh.lilith.lilithchat.action.ActionManager.getInstance().onResponse(new org.json.JSONObject(new String(payload, "UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
