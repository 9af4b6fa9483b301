/*
 * Reads the requested action from the launching intent in onCreate, picks a route by login type,
 * and funnels every outcome through answer. answer hands the result to the callback fetched from
 * SDKRuntime under the intent's key and then finishes the activity. The key is kept in a field
 * because a strategy's result can arrive after onCreate has returned. A missing bundle is replaced
 * by an empty one, so both routes can read from it.
 */
package com.galnotra.sdk.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.ActivityResultCallback;
import com.galnotra.sdk.FeatureChecker;
import com.galnotra.sdk.TwitterShare;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.ActionConstants;
import com.galnotra.sdk.common.constant.LoginType;

/**
 * Runs one share/like/invite action the game asked for ("action_id" on the platform of
 * "action_type", details in "action_bundle"), answers the callback registered under
 * "action_callback_key" and closes. Twitter shares (photo 10, link/text 11, video 13) go through
 * TwitterShare, other platforms through their login strategy's doAction; a platform with neither
 * answers -1.
 */
public class ActionHandleActivity extends Activity {

    /**
     * Set once in onCreate and read by answer. An intent without the extra leaves it null, and
     * answer passes that value to takeRemoteCallback as it is.
     */
    private String callbackKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        callbackKey = intent.getStringExtra(ActionConstants.ATTR_ACTION_CALLBACK_KEY);
        // Defaults to -1 when the extra is missing. On the Twitter route shareWithTwitter then
        // falls to its default and the answer is -1.
        int actionId = intent.getIntExtra(ActionConstants.ATTR_ACTION_ID, -1);
        Bundle bundle = intent.getBundleExtra(ActionConstants.ATTR_ACTION_BUNDLE);
        if (bundle == null) {
            bundle = new Bundle();
        }
        LoginType type = (LoginType) intent.getSerializableExtra(ActionConstants.ATTR_ACTION_TYPE);
        // Twitter is checked before the strategy lookup, so createLoginStrategy is not asked for
        // it here. The boolean from shareWithTwitter becomes code 0 or -1, with no result bundle.
        if (type == LoginType.TYPE_TWITTER_LOGIN) {
            boolean done = shareWithTwitter(actionId, bundle);
            answer(done, done ? 0 : -1, null);
            return;
        }
        BaseLoginStrategy strategy = FeatureChecker.getInstance().createLoginStrategy(this, type, null);
        if (strategy == null) {
            answer(false, -1, null);
            return;
        }
        // The result is relayed exactly as the strategy reports it, so success and errCode come
        // from doAction, not from this screen.
        strategy.doAction(actionId, bundle, new BaseLoginStrategy.ActionCallback() {
            @Override
            public void onResult(boolean success, int errCode, Bundle result) {
                answer(success, errCode, result);
            }
        });
    }

    private void answer(boolean success, int code, Bundle result) {
        // The callback is fetched when the answer is ready, not in onCreate. If none is found the
        // activity still finishes, and an exception thrown by the callback is only printed, so
        // finish is still reached.
        ActivityResultCallback callback = SDKRuntime.getInstance().takeRemoteCallback(callbackKey);
        if (callback != null) {
            try {
                callback.onResult(success, code, result);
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
                // A link share with no text sends an empty string instead of null. The photo and
                // video routes pass text through unchanged, together with the file path extra.
                return TwitterShare.getInstance().shareText(this, text == null ? "" : text);
            case ActionConstants.ACTION_SHARE_VIDEO:
                return TwitterShare.getInstance().shareVideo(this, text, bundle.getString(ActionConstants.ATTR_SHARE_FILE_PATH));
            default:
                return false;
        }
    }
}
