/*
 * Handles share actions through InstagramShareHelper rather than performing a login; the login
 * hooks return null or do nothing. doAction stores the caller's callback, sends actions 10 through
 * 13 to shareContent, and fails any other action with -1. shareContent reads the share type and
 * file paths from the bundle and checks that the paths that type needs are present. It then calls
 * the helper for type 1 or for a story share (type 2), reporting true with 0 on success or false
 * with -1 otherwise.
 */
package com.galnotra.sdk.base.strategy.login.instagram;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;

import java.util.Map;

public class InstagramLoginStrategy extends BaseLoginStrategy {
    public static final String TAG = "InstagramLoginStrategy";
    /**
     * Holds the callback from the latest doAction call; each call replaces it, and every result
     * path checks it for null before reporting.
     */
    public BaseLoginStrategy.ActionCallback callback;

    public InstagramLoginStrategy(Activity activity, LoginType loginType, BaseLoginStrategy.LoginListener listener) {
        super(activity, loginType, listener);
    }

    @Override
    public View createLoginView(int i) {
        return null;
    }

    @Override
    public void doPreLogin(Map<String, String> map) {
    }

    @Override
    public String getLoginName() {
        return "Instagram";
    }

    @Override
    public void onLoginFinished(boolean flag, int i, Map<String, String> map) {
    }

    @Override
    public void doAction(int action, Bundle bundle, BaseLoginStrategy.ActionCallback listener) {
        this.callback = listener;
        switch (action) {
            case 10:
            case 11:
            case 12:
            case 13:
                // The action code is passed on to the helper as shareAction for type 1; the type 2
                // story share does not receive it.
                shareContent(action, bundle);
                return;
            default:
                if (this.callback != null) {
                    this.callback.onResult(false, -1, null);
                    return;
                }
                return;
        }
    }

    private void shareContent(int shareAction, Bundle bundle) {
        // getInt returns 0 when ins_share_type is missing, which reaches the default branch and
        // fails with -1.
        int shareType = bundle.getInt("ins_share_type");
        String shareText = bundle.getString("share_text");
        String imagePath = bundle.getString("share_file_path");
        String backgroundImagePath = bundle.getString("share_background_file_path");
        String stickerImagePath = bundle.getString("share_stick_file_path");
        // Type 1 needs an image path, and type 2 needs both a background and a sticker path; share
        // text may be null. For example, type 2 with only a background path fails here before the
        // helper is called.
        if ((shareType == 1 && TextUtils.isEmpty(imagePath)) || (shareType == 2 && (TextUtils.isEmpty(backgroundImagePath) || TextUtils.isEmpty(stickerImagePath)))) {
            if (this.callback != null) this.callback.onResult(false, -1, null);
            return;
        }
        switch (shareType) {
            case 1:
                if (InstagramShareHelper.getInstance().shareWithInstagram(getActivity(), shareAction, shareText, imagePath)) {
                    if (this.callback != null) this.callback.onResult(true, 0, null);
                    return;
                } else {
                    if (this.callback != null) this.callback.onResult(false, -1, null);
                    return;
                }
            case 2:
                if (InstagramShareHelper.getInstance().shareStories(getActivity(), backgroundImagePath, stickerImagePath)) {
                    if (this.callback != null) this.callback.onResult(true, 0, null);
                    return;
                } else {
                    if (this.callback != null) this.callback.onResult(false, -1, null);
                    return;
                }
            // Any other share type fails with -1, but only if a callback was given.
            default:
                if (this.callback != null) this.callback.onResult(false, -1, null);
                return;
        }
    }
}
