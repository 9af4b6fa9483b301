package sh.lilith.lilithchat.sdk.logger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

import sh.lilith.lilithchat.lib.util.DeviceInfo;

/** The device and app facts each uploaded log batch carries. */
public final class DeviceProfile {

    private DeviceProfile() {
    }

    public static String getOsVersion() {
        return DeviceInfo.getOsVersion();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /** The app's version name, "" when the package can't be read. */
    static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /** The language of the context's configuration, such as "en-US". */
    static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.toLanguageTag();
    }

    static PackageInfo getPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
