package com.galnotra.sdk.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.ActivityResultCallback;
import com.galnotra.sdk.TwitterShare;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.common.constant.ActionConstants;
import com.galnotra.sdk.common.constant.LoginType;

/**
 * Runs one share/like/invite action the game asked for ("action_id" on the platform of
 * "action_type", details in "action_bundle"), answers the callback registered under
 * "action_callback_key" and closes. Twitter shares (photo 10, link/text 11) go through
 * TwitterShare; no other platform's share SDK is in this build, so their actions answer -1.
 */
public class ActionHandleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int actionId = intent.getIntExtra(ActionConstants.ATTR_ACTION_ID, -1);
        Bundle bundle = intent.getBundleExtra(ActionConstants.ATTR_ACTION_BUNDLE);
        boolean done = false;
        if (LoginType.TYPE_TWITTER_LOGIN == intent.getSerializableExtra(ActionConstants.ATTR_ACTION_TYPE)) {
            done = shareWithTwitter(actionId, bundle == null ? new Bundle() : bundle);
        }
        ActivityResultCallback callback = SDKRuntime.getInstance()
                .takeRemoteCallback(intent.getStringExtra(ActionConstants.ATTR_ACTION_CALLBACK_KEY));
        if (callback != null) {
            try {
                callback.onResult(done, done ? 0 : -1, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    private boolean shareWithTwitter(int actionId, Bundle bundle) {
        String text = bundle.getString(ActionConstants.ATTR_SHARE_TEXT);
        switch (actionId) {
            case ActionConstants.ACTION_SHARE_PHOTO:
                return TwitterShare.getInstance().shareImage(this, text, bundle.getString(ActionConstants.ATTR_SHARE_FILE_PATH));
            case ActionConstants.ACTION_SHARE_LINK:
                return TwitterShare.getInstance().shareText(this, text == null ? "" : text);
            default:
                return false;
        }
    }
}
