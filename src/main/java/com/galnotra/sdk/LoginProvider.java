/*
 * Handles login by passing the activity, the third-party parameters and the callback to the
 * third-party login helper, together with the configured third-party settings.
 */
package com.galnotra.sdk;

import android.app.Activity;

import com.galnotra.sdk.account.domestic.params.DomesticThirdPartyParams;
import com.galnotra.sdk.account.interfaces.account.ILogin;
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo;
import com.galnotra.sdk.account.interfaces.bean.IAccountParams;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.core.async.ResultCallback;
import com.galnotra.sdk.core.async.Task;

public final class LoginProvider implements ILogin {

    @Override
    public Task loginOrRegister(Activity activity, IAccountParams iAccountParams, ResultCallback<User, ExtraInfo> resultCallback) {
        DomesticThirdPartyParams thirdPartyParams = null;
        // Parameters of any other type are not rejected here; the helper is given null in their
        // place.
        if (iAccountParams instanceof DomesticThirdPartyParams) {
            thirdPartyParams = (DomesticThirdPartyParams) iAccountParams;
        }
        return ThirdPartyLoginHelper.loginOrRegister(activity, thirdPartyParams, resultCallback, ThirdPartyParamsHolder.getConfigs());
    }
}
