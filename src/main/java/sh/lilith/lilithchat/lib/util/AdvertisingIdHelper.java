/*
 * Reads the Google advertising ID from a background thread. It returns an empty string when the
 * ad-ID permission is missing, when ad tracking is limited, or when the lookup fails, while a
 * missing Play Store package escapes as an unchecked-thrown exception.
 */
package sh.lilith.lilithchat.lib.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import sh.lilith.lilithchat.core.log.AppLogger;

public class AdvertisingIdHelper {

    private static String adIdPermission = "com.google.android.gms.permission.AD_ID";

    public static String getAdvertisingId(Context context){

        // Calling from the main thread throws IllegalStateException before any other check runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Google Play Services info can't be accessed from the main thread");
        }

        try {
            // If the Play Store package is absent, getPackageInfo throws the checked
            // NameNotFoundException, which sneakyThrow rethrows without a throws clause.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }

        if(ActivityCompat.checkSelfPermission(context, adIdPermission) != PackageManager.PERMISSION_GRANTED){
            AppLogger.Logger.warn("ad permission not granted,ignore fetch");
            return "";
        }

        String str = "";
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            final boolean limitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
            // With limit-ad-tracking on, the ID is never read and "" is returned.
            if(!limitAdTrackingEnabled) {
                final String id = adInfo.getId();
                str = id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }

    // 原样抛出受检异常，无需在方法签名中声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
