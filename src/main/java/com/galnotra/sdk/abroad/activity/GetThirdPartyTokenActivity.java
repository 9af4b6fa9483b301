package com.galnotra.sdk.abroad.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.LoginType;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

/**
 * Gets a token of the third-party login "type" (its numeric login type) without logging in to the
 * SDK, and hands it to the game as broadcast TYPE_THIRD_PARTY_TOKEN (success, login_type,
 * third_party_open_id, third_party_access_token, error code). Google signs in with the configured
 * client id; no other platform's sign-in is in this build, so the others answer -1 at once.
 */
public class GetThirdPartyTokenActivity extends Activity {

    public static final int REQUEST_CODE_SIGN_IN = 20001;

    private int loginType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginType = getIntent().getIntExtra("type", LoginType.TYPE_NONE.getLoginType());
        String clientId = SDKRuntime.getInstance().getConfigParmsInfo().getGoogleClientId();
        if (loginType == LoginType.TYPE_GOOGLE_LOGIN.getLoginType() && !TextUtils.isEmpty(clientId)) {
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(clientId).build();
            startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), REQUEST_CODE_SIGN_IN);
            return;
        }
        sendToken(false, -1, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_SIGN_IN) {
            return;
        }
        try {
            sendToken(true, 0, GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class));
        } catch (ApiException e) {
            sendToken(false, e.getStatusCode(), null);
        }
    }

    private void sendToken(boolean success, int errCode, GoogleSignInAccount account) {
        Intent intent = new Intent(Constants.BroadcastConstants.getRequiredAction(this));
        intent.putExtra(Constants.BroadcastConstants.ATTR_TYPE, Constants.BroadcastConstants.TYPE_THIRD_PARTY_TOKEN);
        intent.putExtra(Constants.BroadcastConstants.ATTR_SUCCESS, success && account != null);
        intent.putExtra(Constants.BroadcastConstants.ATTR_LOGIN_TYPE, loginType);
        intent.putExtra(Constants.BroadcastConstants.ATTR_ERR_CODE, errCode);
        if (account != null) {
            intent.putExtra(Constants.HttpsConstants.ATTR_THIRD_PARTY_OPEN_ID, account.getId());
            intent.putExtra(Constants.HttpsConstants.ATTR_THIRD_PARTY_ACCESS_TOKEN, account.getIdToken());
        }
        SDKRuntime.getInstance().sendBroadcast(intent);
        finish();
    }
}
