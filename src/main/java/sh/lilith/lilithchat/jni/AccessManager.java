package sh.lilith.lilithchat.jni;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * How the chat reaches its servers (the access type the env config names) and which env config
 * is in force; both as the env config loader saved them last.
 */
public class AccessManager {
    private static final String PREFS = "sh.lilith.lilithchat.sdk.EnvConfigManager";
    private static final AccessManager INSTANCE = new AccessManager();

    private volatile int accessType = -1;

    public static AccessManager getInstance() {
        return INSTANCE;
    }

    public void setAccessType(int accessType) {
        this.accessType = accessType;
    }

    public int getAccessType() {
        if (accessType < 0) {
            SharedPreferences sp = prefs();
            return sp != null ? sp.getInt("llc_load_config_access_type_v2", 0) : 0;
        }
        return accessType;
    }

    /** The id of the env config last loaded, null before any. */
    public String getEnvId() {
        SharedPreferences sp = prefs();
        return sp != null ? sp.getString("llc_load_config_env_id_v2", null) : null;
    }

    private static SharedPreferences prefs() {
        Context context = LilithChatInternal.getContext();
        return context != null ? context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
    }
}
