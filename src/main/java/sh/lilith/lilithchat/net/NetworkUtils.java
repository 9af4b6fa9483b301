/*
 * Reads the active network from the connectivity service and reports it. detectNetworkType maps
 * the connection type to a NetworkType and caches it. getNetworkType reads that cache and only
 * detects when it is empty. onNetworkChanged forces a fresh detection and passes the result to the
 * native layer and the message dispatcher.
 */
package sh.lilith.lilithchat.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.jni.LilithChatInternal;

public class NetworkUtils {
    /**
     * Last detected type. It stays null until the first detection, and later calls without force
     * return it.
     */
    private static NetworkType currentNetworkType;

    public static NetworkType detectNetworkType(Context context, boolean force) {
        if (!force && currentNetworkType!=null) return currentNetworkType;
        // Stays UNAVAILABLE when there is no connection, no active network info, or an exception.
        NetworkType type = NetworkType.UNAVAILABLE;
        try {
            boolean connected = isNetworkConnected(context);
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            if (connected && info != null) {
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        type = NetworkType.WIFI;
                        type.setValue("wifi");
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        type = NetworkType.MOBILE;
                        type.setValue(describeNetwork(info));
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        type = NetworkType.ETHERNET;
                        type.setValue(describeNetwork(info));
                        break;
                    case ConnectivityManager.TYPE_VPN:
                        type = NetworkType.VPN;
                        type.setValue(describeNetwork(info));
                        break;
                    default:
                        type = NetworkType.OTHER;
                        type.setValue(describeNetwork(info));
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Falls back to "unknown" when there is no telephony service or the operator name is
        // empty.
        TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tmgr != null ? tmgr.getNetworkOperatorName() : "";
        if (TextUtils.isEmpty(networkOperator)) networkOperator = "unknown";
        type.setOperatorName(networkOperator);

        // Stored even for a forced detection, so later getNetworkType calls see the fresh result.
        currentNetworkType = type;
        return type;
    }

    public static NetworkType getNetworkType(Context context) {
        return detectNetworkType(context, false);
    }

    /**
     * Returns the connected flag, type and subtype of the active network, or an empty string when
     * the context is null, there is no active network, or the lookup throws.
     */
    public static String getNetworkInfoString(Context context) {
        if (context != null) {
            try {
                NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (info != null) {
                    return String.format(Locale.getDefault(), "network isConnected:%b,type:%d,subtype:%d ", info.isConnected(), info.getType(), info.getSubtype());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns false for a null context, no active network, or any exception.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            try {
                NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (info != null) return info.isConnected();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // Uses the extra info when present, otherwise the subtype name.
    private static String describeNetwork(NetworkInfo info) {
        String extra = info.getExtraInfo();
        if (extra == null) extra = info.getSubtypeName();
        return extra;
    }

    public static void onNetworkChanged(final Context context) {
        NetworkType type = detectNetworkType(context, true);
        boolean isAvailable = isNetworkConnected(context);
        // setValue leaves each constant unchanged, so the logged name is always the constant's
        // fixed value.
        Log.e("ChatSdk", ">>>>>>>>> network state changed, isAvailable = " + isAvailable + ", state name: " + type.getValue() + ", state ordinal: " + type.ordinal());
        // The native layer receives the ordinal, so reordering NetworkType constants changes the
        // numbers it gets. A lost connection is sent as UNAVAILABLE whatever type was detected.
        LilithChatInternal.notifyNetworkState((isAvailable ? type : NetworkType.UNAVAILABLE).ordinal());
        // The second value is 1 when connected and 0 otherwise.
        MessageDispatcher.getInstance().post(Message2.MessageType.NETWORK_STATE_CHANGED, isAvailable ? 1 : 0, 2);
    }
}
