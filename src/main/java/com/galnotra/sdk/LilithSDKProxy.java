/*
 * Region-dependent entry points with inert defaults. Queries return "", null or -2, and actions do
 * nothing, so a flavour answers only the calls it overrides. deliverResult is the shared path for
 * handing an outcome to an ActivityResultCallback.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.galnotra.sdk.common.callback.DeviceQueryCallback;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;

import java.util.Map;

/**
 * The game's calls that differ by region. A flavour (the overseas one is
 * abroad.LilithSDKAbroadProxy) overrides the calls it serves; the rest do nothing here.
 */
public abstract class LilithSDKProxy {
    /**
     * The log tag deliverResult writes under.
     */
    public static final String TAG = "LilithSDKProxy";

    /**
     * Hands a result to the game's callback; msg only goes to the log. A throwing callback does
     * not reach the caller.
     */
    public void deliverResult(ActivityResultCallback callback, boolean success, int code, String msg, Bundle bundle) {
        // Logging comes before the null check, so a result is logged even when no one is
        // listening.
        LLog.d(TAG, "deliverResult success = " + success + ", code = " + code + ", msg = " + msg);
        // With no callback, the result ends at the log line above.
        if (callback == null) {
            return;
        }
        // Catching Exception keeps a failing game callback from unwinding into the code that
        // delivered the result; Errors still propagate.
        try {
            callback.onResult(success, code, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always "" here, whatever the version.
     */
    public String getForceUpdateUrl(String version) {
        return "";
    }

    /**
     * Returns null, not an empty map, so callers must check for null before reading it.
     */
    public Map<String, String> getDapInfo(Context context) {
        return null;
    }

    /**
     * Always "" here, so callers see no token unless a flavour overrides this.
     */
    public String getFirebaseToken() {
        return "";
    }

    /**
     * The callback is never called here, so a caller waiting on it gets no answer.
     */
    public void getFireBaseID(ActivityResultCallback callback) {
    }

    /**
     * Does nothing and never calls the FirebaseIdCallback.
     */
    public void initFirebaseId(Context context, FirebaseIdCallback callback) {
    }

    /**
     * Does nothing here; no token request is made and no observer hears about one.
     */
    public void getThirdPartyToken(Activity activity, LoginType loginType) {
    }

    /**
     * The DeviceQueryCallback is never invoked here.
     */
    public void queryDeviceIdIsRegister(DeviceQueryCallback deviceQueryCallback) {
    }

    public void queryThirdPartUserInfo() {
    }

    /**
     * The callback is never called here.
     */
    public void acquireThirdPartyUserInfo(LoginType type, ActivityResultCallback callback) {
    }

    public void setGoogleGoodInfo(String goodId, boolean insertSuccess, String errMsg) {
    }

    /**
     * -2: not known here (the value ServiceInfoHelper gives when there is no overseas proxy).
     */
    public int isGooglePlayServiceAvailable(Context context) {
        return -2;
    }

    /**
     * Like the other pay overloads below, this does nothing here, so no purchase starts and no
     * result reaches the game.
     */
    public void startPay(Activity activity, String skuId, String subUrl) {
    }

    public void startPay(Activity activity, String skuId, String name, String subUrl) {
    }

    public void startPay(Activity activity, int payType, String skuId, String name, String subUrl) {
    }

    public void startPaySubscription(Activity activity, String skuId, String subUrl) {
    }

    public void startPaySubscription(Activity activity, String skuId, String name, String subUrl) {
    }

    /**
     * None of the callbacks below, for this and the two SKU queries, is called here.
     */
    public void startPayWithDB(int giftId, String userName, String switchId, ActivityResultCallback callback) {
    }

    public void querySkuItemDetails(String[] productIds, ActivityResultCallback callback) {
    }

    public void querySkuItemDetailsSub(String[] productIds, ActivityResultCallback callback) {
    }

    /**
     * Does nothing here; no protocol view is shown.
     */
    public void startProtocolViewV2Confirm(Activity activity) {
    }

    /**
     * Every share, like, invite and game-request call from here to the end of the class has an
     * empty body. None of them calls its callback unless a flavour overrides it.
     */
    public void discordShare(Activity activity, int type, String text, String filePath, ActivityResultCallback callback) {
    }

    public void facebookQueryFriends(Activity activity, ActivityResultCallback callback) {
    }

    public void facebookAppInvite(Activity activity, String applinkUrl, ActivityResultCallback callback) {
    }

    public void facebookLike(Activity activity, String likeTarget) {
    }

    public void facebookLike(Activity activity, String likeTarget, ActivityResultCallback callback) {
    }

    public void facebookLikeWithBrowser(Activity activity, String likeTarget) {
    }

    public void facebookSharePhoto(Activity activity) {
    }

    public void facebookSharePhoto(Activity activity, ActivityResultCallback callback) {
    }

    public void facebookSharePhoto(Activity activity, String localImagePath) {
    }

    public void facebookSharePhoto(Activity activity, String localImagePath, ActivityResultCallback callback) {
    }

    public void facebookSharePhoto(Activity activity, String shareText, String localImagePathOrUrls, ActivityResultCallback callback) {
    }

    public void facebookShareLink(Activity activity, String linkUrl, String imageUrl, String title, String description) {
    }

    public void facebookShareLink(Activity activity, String linkUrl, String imageUrl, String title,
                                  String description, ActivityResultCallback callback) {
    }

    public void facebookShareVideo(Activity activity, String localVideoPath, ActivityResultCallback callback) {
    }

    public void facebookGameRequest(Activity activity, String requestTypeId, String titleId, String messageId,
                                    String requestDataId, int requestTargetTypeFlag, ActivityResultCallback callback) {
    }

    public void facebookPullGameRequests(String reqIds, int page, ActivityResultCallback callback) {
    }

    public void twitterSharePhoto(Activity activity, String shareText, String localImagePathOrUrls, ActivityResultCallback callback) {
    }

    public void twitterShareText(Activity activity, String shareText, ActivityResultCallback callback) {
    }

    public void twitterShareVideo(Activity activity, String shareText, String localVideoPath, ActivityResultCallback callback) {
    }

    public void instagramShare(Activity activity, int type, String imageFilePath, ActivityResultCallback callback) {
    }

    public void instagramShareToStories(Activity activity, String stickerImageFilePath, String backgroundImageFilePath,
                                        ActivityResultCallback callback) {
    }
}
