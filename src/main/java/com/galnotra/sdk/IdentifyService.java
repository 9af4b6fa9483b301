/*
 * Checks that a real-name request has both a name and an identity number before it goes out. If
 * either is empty, the callback gets a failure and nothing is sent; otherwise
 * VietnamIdentifyRequest submits the two values.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.galnotra.sdk.compliance.IdentifyServiceError;
import com.galnotra.sdk.compliance.identify.interfaces.IIdentifyParams;
import com.galnotra.sdk.compliance.identify.interfaces.IdentifyCallback;

/**
 * The real-name check: a name and an identity number, sent for the logged-in player.
 */
public class IdentifyService {

    public void identify(Activity activity, IIdentifyParams params, IdentifyCallback callback) {
        // The name is checked first, so when both are empty the callback hears only
        // ERR_NAME_INVALID.
        if (TextUtils.isEmpty(params.getName())) {
            callback.onFailure(IdentifyServiceError.ERR_NAME_INVALID, "name");
            return;
        }
        if (TextUtils.isEmpty(params.getIdNumber())) {
            callback.onFailure(IdentifyServiceError.ERR_ID_INVALID, "id number");
            return;
        }
        new VietnamIdentifyRequest().submit(params.getName(), "", params.getIdNumber(), "", "", "", "", "", callback);
    }
}
