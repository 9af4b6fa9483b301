package com.galnotra.sdk.abroad.activity;

import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.FeatureChecker;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.LoginType;

import java.util.HashMap;
import java.util.Map;

/**
 * Gets a token of the third-party login "type" (its numeric login type) without logging in to the
 * SDK: the type's login strategy signs in, and its open id and access token go to the game as
 * broadcast TYPE_THIRD_PARTY_TOKEN (success, login_type, third_party_open_id,
 * third_party_access_token, error code). A type with no strategy answers -1 at once.
 */
@NotifyLifeCycle
public class GetThirdPartyTokenActivity extends BaseActivity implements BaseLoginStrategy.LoginListener {

    private int loginType;
    private BaseLoginStrategy strategy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginType = getIntent().getIntExtra("type", LoginType.TYPE_NONE.getLoginType());
        strategy = FeatureChecker.getInstance().createLoginStrategy(this, LoginType.parseValue(loginType, -1), this);
        if (strategy == null) {
            sendToken(false, -1, null);
            return;
        }
        // The game hears the failure; no error dialog here.
        strategy.showFailureTip = false;
        strategy.doPreLogin(new HashMap<String, String>());
    }

    @Override
    public void onLoginSuccess(int type, Map<String, String> params, BaseLoginStrategy strategy) {
        sendToken(true, 0, strategy.getExtraInfo());
    }

    @Override
    public void onLoginFail(int errCode, Map<String, String> params, BaseLoginStrategy strategy) {
        sendToken(false, errCode, null);
    }

    private void sendToken(boolean success, int errCode, Bundle token) {
        Intent intent = new Intent(Constants.BroadcastConstants.getRequiredAction(this));
        intent.putExtra(Constants.BroadcastConstants.ATTR_TYPE, Constants.BroadcastConstants.TYPE_THIRD_PARTY_TOKEN);
        intent.putExtra(Constants.BroadcastConstants.ATTR_SUCCESS, success);
        intent.putExtra(Constants.BroadcastConstants.ATTR_LOGIN_TYPE, loginType);
        intent.putExtra(Constants.BroadcastConstants.ATTR_ERR_CODE, errCode);
        if (token != null) {
            intent.putExtra(Constants.HttpsConstants.ATTR_THIRD_PARTY_OPEN_ID, token.getString(Constants.HttpsConstants.ATTR_THIRD_PARTY_OPEN_ID));
            intent.putExtra(Constants.HttpsConstants.ATTR_THIRD_PARTY_ACCESS_TOKEN, token.getString(Constants.HttpsConstants.ATTR_THIRD_PARTY_ACCESS_TOKEN));
        }
        SDKRuntime.getInstance().sendBroadcast(intent);
        finish();
    }
}
