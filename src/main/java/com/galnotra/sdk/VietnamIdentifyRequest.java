/*
 * Submits identity details and reports a single answer. A one-off observer is registered for the
 * main thread before IdentityVerifier sends the request, so the answer cannot arrive before
 * anything is listening.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.compliance.identify.interfaces.IdentifyCallback;

/**
 * One real-name submission (cmd 314) through IdentityVerifier; its answer goes to the callback.
 */
public class VietnamIdentifyRequest {

    public void submit(String name, String birthday, String idNumber, String sex, String idPlace, String idDate,
                       String email, String phone, final IdentifyCallback callback) {
        SDKRuntime.getInstance().addObserver(new ThreadedUpdater() {
            @Override
            public void onUpdate(int cmd, Object[] args) {
                if (cmd != Constants.ObserverConstants.CMD_YN_IDNETIFY || args == null || args.length < 2) {
                    return;
                }
                // The observer removes itself on the first matching notification, so each submit
                // answers its callback once.
                SDKRuntime.getInstance().deleteObserver(this);
                if ((Boolean) args[0]) {
                    callback.onSuccess();
                } else {
                    int code = (Integer) args[1];
                    // The failure text is looked up for that code in ErrorCodeMaps.messagesByCode.
                    callback.onFailure(code, ErrorCodeMaps.messagesByCode.get(code));
                }
            }
        }, ThreadedUpdater.TYPE_MAIN_THREAD);
        new IdentityVerifier().submitIdentity(name, birthday, idNumber, sex, idPlace, idDate, email, phone);
    }
}
