package sh.lilith.lilithchat.diagnose;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The chat's small persistent store: one preferences file for cached values (by key, and each
 * user's app config), the permissions already asked for, and where a user's avatar is kept.
 */
public class AppCacheStore {
    private static final String PREFS = "lilithchat_app_cache";
    private static final String CONFIG_PREFIX = "app_config_";
    private static final String PERMISSION_PREFIX = "permission_requested_";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String read(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static void write(Context context, String key, String data) {
        getPreferences(context).edit().putString(key, data).apply();
    }

    /** The app config saved for the user, or null. */
    public static String read(Context context, long uid) {
        return read(context, CONFIG_PREFIX + uid);
    }

    public static void writeConfig(Context context, long uid, String config) {
        write(context, CONFIG_PREFIX + uid, config);
    }

    public static boolean isPermissionRequested(Context context, String permission) {
        return getPreferences(context).getBoolean(PERMISSION_PREFIX + permission, false);
    }

    public static void setPermissionRequested(Context context, String permission) {
        getPreferences(context).edit().putBoolean(PERMISSION_PREFIX + permission, true).apply();
    }

    /** The user's avatar file in the app's files, or null while none has been saved. */
    public static String resolveAvatarPath(Context context, long uid) {
        File file = new File(context.getFilesDir(), "lilithchat/" + uid + "/avatar");
        return file.exists() ? file.getAbsolutePath() : null;
    }
}
