package com.galnotra.sdk;

import android.app.Activity;

import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;

/**
 * Restarts the UILess login after a server refusal (LoginErrorHandler).
 */
public class UILessLoginManager {
    public static final String TAG = "UILessLoginManager";
    public static final UILessLoginManager instance = new UILessLoginManager();

    public static UILessLoginManager getInstance() {
        return instance;
    }

    /**
     * Starts the login of this type again from the SDK's entry (the auto login screen).
     */
    public void startLogin(Activity activity, LoginType type, int errCode) {
        LLog.d(TAG, "restart " + type + " login after " + errCode);
        if (activity != null && LilithSDK.getInstance() != null) {
            LilithSDK.getInstance().startLogin(activity, type.getLoginType());
        }
    }

    /**
     * The account is banned: the game hears TYPE_USER_FORBIDDEN.
     */
    public static void onUserForbidden(Activity activity) {
        LilithSDK sdk = LilithSDK.getInstance();
        if (sdk != null) {
            sdk.notifySDKObservers(new Object[]{Constants.BroadcastConstants.TYPE_USER_FORBIDDEN});
        }
    }
}
