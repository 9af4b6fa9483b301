/*
 * Abroad implementation of LilithSDKProxy that turns game-facing calls into store purchases,
 * social actions, Firebase id lookups and background HTTPS tasks. The purchase entry points share
 * the static lastPayTime, so a call that comes within payIntervalMs of the previous one is
 * dropped. Share, like and invite methods register the optional callback with SDKRuntime, then
 * start ActionHandleActivity with an action_type, an action_id and an action_bundle of extras.
 * Points consumption and game-request queries run as tasks on the short-task executor, and their
 * HTTPS callbacks report back through the static deliver helpers, which all end in deliverResult.
 */
package com.galnotra.sdk.abroad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galnotra.sdk.ActivityResultCallback;
import com.galnotra.sdk.AbstractJsInvoker;
import com.galnotra.sdk.DeviceQueryHandler;
import com.galnotra.sdk.FirebaseIdCallback;
import com.galnotra.sdk.IapPaymentProxy;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.LilithSDKProxy;
import com.galnotra.sdk.PayService;
import com.galnotra.sdk.PgsAuthCallback;
import com.galnotra.sdk.ReportUtil;
import com.galnotra.sdk.ThirdPartyUserManager;
import com.galnotra.sdk.UserSession;
import com.galnotra.sdk.abroad.activity.GetThirdPartyTokenActivity;
import com.galnotra.sdk.abroad.activity.ProtocolV2Activity;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.activity.ActionHandleActivity;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.callback.DeviceQueryCallback;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

public class LilithSDKAbroadProxy extends LilithSDKProxy {
    public static final String TAG = "LilithSDKAbroadProxy";
    /**
     * Minimum gap in milliseconds between accepted purchase launches. It is public and mutable, so
     * a caller can change the throttle at run time.
     */
    public static long payIntervalMs = 1000L;
    /**
     * Static, so one timestamp is shared by every instance and by all the throttled pay methods:
     * both sku startPay variants, both startPaySubscription variants and the payType startPay. It
     * is measured on the elapsedRealtime clock.
     */
    public static long lastPayTime;

    // Entry points for the background request tasks to report results through this proxy
    public static void deliverRequestsNoUser(LilithSDKAbroadProxy proxy, ActivityResultCallback callback, boolean success, int code, String msg, Bundle bundle) {
        // Like every deliver helper below, this forwards its arguments unchanged to the inherited
        // deliverResult; the separate names only mark which outcome the consume or game-request
        // code is reporting.
        proxy.deliverResult(callback, success, code, msg, bundle);
    }

    public static void deliverRequestsUnknownError(LilithSDKAbroadProxy proxy, ActivityResultCallback callback, boolean success, int code, String msg, Bundle bundle) {
        proxy.deliverResult(callback, success, code, msg, bundle);
    }

    public static void deliverRequestsApiError(LilithSDKAbroadProxy proxy, ActivityResultCallback callback, boolean success, int code, String msg, Bundle bundle) {
        proxy.deliverResult(callback, success, code, msg, bundle);
    }

    public static void deliverRequestsSuccess(LilithSDKAbroadProxy proxy, ActivityResultCallback callback, boolean success, int code, String msg, Bundle bundle) {
        proxy.deliverResult(callback, success, code, msg, bundle);
    }

    public static void deliverRequestsNetworkError(LilithSDKAbroadProxy proxy, ActivityResultCallback callback, boolean success, int code, String msg, Bundle bundle) {
        proxy.deliverResult(callback, success, code, msg, bundle);
    }

    public static void deliverConsumeUnknownError(LilithSDKAbroadProxy proxy, ActivityResultCallback callback, boolean success, int code, String msg, Bundle bundle) {
        proxy.deliverResult(callback, success, code, msg, bundle);
    }

    public static void deliverConsumeApiError(LilithSDKAbroadProxy proxy, ActivityResultCallback callback, boolean success, int code, String msg, Bundle bundle) {
        proxy.deliverResult(callback, success, code, msg, bundle);
    }

    public static void deliverConsumeSuccess(LilithSDKAbroadProxy proxy, ActivityResultCallback callback, boolean success, int code, String msg, Bundle bundle) {
        proxy.deliverResult(callback, success, code, msg, bundle);
    }

    public static void deliverConsumeNetworkError(LilithSDKAbroadProxy proxy, ActivityResultCallback callback, boolean success, int code, String msg, Bundle bundle) {
        proxy.deliverResult(callback, success, code, msg, bundle);
    }

    @Override
    public String getFirebaseToken() {
        // An empty string is returned when there is no application or when no token has been
        // stored under "token".
        String firebaseToken = "";
        LilithSDK sdk = LilithSDK.getInstance();
        final Application application = sdk.getApplication();

        // 拿到firebaseToken
        if (application != null) {
            SharedPreferences sp = application.getSharedPreferences("lilith_fireBase_Token", Context.MODE_PRIVATE);
            firebaseToken = sp.getString("token", "");
        }
        return firebaseToken;
    }

    @Override
    public void getFireBaseID(final ActivityResultCallback callback) {
        try {
            // The id arrives asynchronously. Any exception thrown by the game's callback is caught
            // and printed, so it does not propagate out of onResult.
            SDKRuntime.getInstance().initFirebaseId(new FirebaseIdCallback() {
                @Override
                public void onResult(String id) {
                    // 把firebase id 回调到游戏
                    Bundle bundle = new Bundle();
                    bundle.putString("firebase_id", id);
                    try {
                        // Reports success with code 0 whatever id value arrives, including an
                        // empty one.
                        callback.onResult(true, 0, bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getThirdPartyToken(Activity activity, LoginType loginType) {
        if (null == activity) {
            return;
        }

        // The login type travels as its integer value under the extra "type".
        Intent intent = new Intent(activity, GetThirdPartyTokenActivity.class);
        intent.putExtra("type", loginType.getLoginType());
        activity.startActivity(intent);
    }

    @Override
    public void queryDeviceIdIsRegister(DeviceQueryCallback deviceQueryCallback) {
        try {
            final DeviceQueryHandler handler = new DeviceQueryHandler();
            // If building or running the handler throws, the error is logged and a non-null
            // callback gets false with code -1.
            handler.queryBindStatus(deviceQueryCallback);
        } catch (Exception e) {
            LLog.re("LilithSDKAbroadProxy", "queryDeviceIdIsRegister = " + e);
            if (deviceQueryCallback != null) {
                deviceQueryCallback.onResult(false, -1);
            }
        }
    }

    /**
     * Resolves the requested login type from the bundle and answers through callback. It gives
     * code 3 for a missing or unsupported type and -1 when the invoker in manager slot 4 is
     * absent; otherwise it passes on whatever the invoker reports. Only the Facebook type is
     * handled, and every call to callback is guarded against null.
     */
    public void acquireThirdPartyUserInfo(Bundle data, final ActivityResultCallback callback) {
        LoginType loginType = null;

        if (null != data && data.containsKey("LoginType")) {
            loginType = (LoginType) data.getSerializable("LoginType");
        }

        if (null == loginType) {
            if (null != callback) callback.onResult(false, 3, null);
            return;
        }

        switch (loginType) {
            case TYPE_FACEBOOK_LOGIN: {
                AbstractJsInvoker jsInvoker = SDKRuntime.getInstance().getManager(4);
                if (null != jsInvoker) {
                    // The invoker answers through a PgsAuthCallback whose result is passed
                    // straight through; exceptions thrown by the game's callback are caught and
                    // printed.
                    jsInvoker.invoke("acquireThirdPartyInfo", new PgsAuthCallback() {
                        @Override
                        public void pagsResponse(boolean v, int msg, Bundle data) {
                            if (null != callback) {
                                try {
                                    callback.onResult(v, msg, data);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    if (null != callback) callback.onResult(false, -1, null);
                }
            }
            break;
            default: {
                if (null != callback) callback.onResult(false, 3, null);
            }
            break;
        }
    }

    @Override
    public void queryThirdPartUserInfo() {
        try {
            // Manager slot 12 is cast to ThirdPartyUserManager. A missing manager makes this a
            // no-op, and any exception is printed rather than thrown.
            ThirdPartyUserManager manager = (ThirdPartyUserManager) SDKRuntime.getInstance().getManager(12);
            if (null != manager) {
                manager.queryUserInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setGoogleGoodInfo(String goodId, boolean insertSuccess, String errMsg) {
        if (TextUtils.isEmpty(goodId)) return;
        try {
            // Forwards the three values unchanged to the invoker in manager slot 1 under the name
            // "setGoogleGoodInfo"; nothing happens when that manager is absent.
            AbstractJsInvoker manager = SDKRuntime.getInstance().getManager(1);
            if (null != manager) {
                manager.invoke("setGoogleGoodInfo", goodId, insertSuccess, errMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int isGooglePlayServiceAvailable(Context context) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // Returns the raw status code from the Google Play services library, where
        // ConnectionResult.SUCCESS means the services are available.
        return availability.isGooglePlayServicesAvailable(context);
    }

    @Override
    public void startPay(Activity activity, String skuId, String subUrl) {
        // Delegates with an empty product name.
        this.startPay(activity, skuId, "", subUrl);
    }

    @Override
    public void startPay(Activity activity, String skuId, String name, String subUrl) {
        // When the activity is null or skuId is empty, nothing is launched and lastPayTime is left
        // unchanged, so a rejected call does not restart the throttle window.
        if (activity == null || TextUtils.isEmpty(skuId)) {
            return;
        }

        // The launch happens only when more than payIntervalMs has passed since the last call, but
        // lastPayTime is refreshed even when the launch is skipped. With payIntervalMs 1000 and
        // the previous call at 3000 ms, a call at 5000 ms launches. A call at 5800 ms is then
        // dropped and moves lastPayTime to 5800. A call at 6700 ms is dropped too, because only
        // 900 ms have passed.
        long now = SystemClock.elapsedRealtime();
        if ((now - lastPayTime) > payIntervalMs) {
            // Purchase kind 1 is passed here; startPaySubscription passes 2.
            IapPaymentProxy.getInstance().launchPurchase(activity, skuId, name, 1, subUrl);
        }
        lastPayTime = now;
    }

    @Override
    public void startPaySubscription(Activity activity, String skuId, String subUrl) {
      // Delegates with an empty product name.
      startPaySubscription(activity, skuId, "", subUrl);
    }

    @Override
    public void startPaySubscription(Activity activity, String skuId, String name, String subUrl) {
      if (null == activity || TextUtils.isEmpty(skuId)) {
        return;
      }

      // Same throttle and same shared timestamp as startPay, so a purchase followed within
      // payIntervalMs by a subscription drops the subscription.
      long now = SystemClock.elapsedRealtime();
      if ((now - lastPayTime) > payIntervalMs) {
        IapPaymentProxy.getInstance().launchPurchase(activity, skuId, name, 2, subUrl);
      }
      lastPayTime = now;
    }


    @Override
    public void startProtocolViewV2Confirm(Activity activity) {
        LLog.reportTraceLog("lilith", "custom call startProtocolViewV2Confirm");
        // The trace log is written before the null check, so it also records calls that then do
        // nothing.
        if (null == activity) {
            return;
        }

        Intent intent = new Intent(activity, ProtocolV2Activity.class);
        activity.startActivity(intent);
    }

    @Override
    public void acquireThirdPartyUserInfo(LoginType type, ActivityResultCallback callback) {
        // A null type returns without calling callback at all, whereas the bundle overload answers
        // a missing type with code 3.
        if (null == type) return;
        Bundle data = new Bundle();
        data.putSerializable("LoginType", type);
        // Exceptions from the bundle overload are printed and swallowed, including any the
        // callback throws on its direct paths.
        try {
            acquireThirdPartyUserInfo(data, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startPay(Activity activity, int payType, String skuId, String name, String subUrl) {
        // This overload needs no skuId; only the activity is checked.
        if (activity == null) {
            return;
        }

        // Shares lastPayTime with the store purchase methods, so this payment path and store
        // purchases throttle each other.
        long now = SystemClock.elapsedRealtime();
        if ((now - lastPayTime) > payIntervalMs) {
            PayService.getInstance().startMyCardPay(activity, payType, skuId, name, subUrl);
        }
        lastPayTime = now;
    }

    @Override
    public void initFirebaseId(final Context context, final FirebaseIdCallback callback) {
      // A previously stored id is returned synchronously without touching Firebase; only an empty
      // or missing one triggers the asynchronous lookup.
      String id = ReportUtil.INSTANCE.getStoredFirebaseId(context);
      if (!TextUtils.isEmpty(id)) {
        callback.onResult(id);
        return;
      }

      FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
      // On success the id is stored through ReportUtil, so later calls hit the early return. On
      // failure callback gets an empty string and nothing is stored, so the next call asks
      // Firebase again.
      analytics.getAppInstanceId().addOnSuccessListener(new OnSuccessListener<String>() {
        @Override
        public void onSuccess(String id) {
          ReportUtil.INSTANCE.saveFirebaseId(context, id);
          LLog.d(TAG, "firebase_id = " + id);
          callback.onResult(id);
        }
      }).addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
          callback.onResult("");
        }
      });
    }

    @Override
    public void discordShare(Activity activity, int type, String text, String filePath, ActivityResultCallback callback) {
        if (activity == null) {
            return;
        }

        // If registration fails, the key stays null and the share still starts without a callback
        // key.
        String callbackKey = null;
        if (null != callback) {
            try {
                // The registry returns a key for the callback; only that key, not the callback
                // itself, is passed to the activity through the intent.
                callbackKey = SDKRuntime.getInstance().registerRemoteCallback(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString("share_file_path", filePath);
        bundle.putString("share_text", text);
        Intent intent = new Intent(activity, ActionHandleActivity.class);
        intent.putExtra("action_bundle", bundle);
        intent.putExtra("action_type", LoginType.TYPE_DISCORD_LOGIN);
        // Only types 13 and 10 set an action_id; any other value starts the activity without one.
        switch (type) {
            case 13:// 发送视频Type
                intent.putExtra("action_id", 13);
                break;
            case 10:// 发送图片
                intent.putExtra("action_id", 10);
                break;
        }

        if (!TextUtils.isEmpty(callbackKey)) {
            intent.putExtra("action_callback_key", callbackKey);
        }
        activity.startActivity(intent);
    }

    @Override
    public void facebookQueryFriends(Activity activity, final ActivityResultCallback callback) {
    }

    @Override
    public void facebookAppInvite(Activity activity, String applinkUrl, ActivityResultCallback callback) {
        if (null == activity || TextUtils.isEmpty(applinkUrl)) {
            return;
        }

        // Same registration pattern as the share methods: the key is attached only when
        // registration succeeded and returned a non-empty key.
        String callbackKey = null;
        if (null != callback) {
            try {
                callbackKey = SDKRuntime.getInstance().registerRemoteCallback(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(activity, ActionHandleActivity.class);
        // Uses action_id 2 with the Facebook action_type. The link goes under "preview_url", the
        // same key facebookShareLink uses for its image.
        intent.putExtra("action_id", 2);
        intent.putExtra("action_type", LoginType.TYPE_FACEBOOK_LOGIN);
        if (!TextUtils.isEmpty(callbackKey)) {
            intent.putExtra("action_callback_key", callbackKey);
        }
        Bundle bundle = new Bundle();
            bundle.putString("preview_url", applinkUrl);
        intent.putExtra("action_bundle", bundle);
        activity.startActivity(intent);
    }

    @Override
    public void facebookLike(Activity activity, String likeTarget) {
        // Delegates with no callback, so no key is registered.
        facebookLike(activity, likeTarget, null);
    }

    @Override
    public void facebookLike(Activity activity, String likeTarget, ActivityResultCallback callback) {
        if (null == activity || TextUtils.isEmpty(likeTarget)) {
            return;
        }

        String callbackKey = null;
        if (null != callback) {
            try {
                callbackKey = SDKRuntime.getInstance().registerRemoteCallback(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(activity, ActionHandleActivity.class);
        if (!TextUtils.isEmpty(callbackKey)) {
            intent.putExtra("action_callback_key", callbackKey);
        }
        // action_id 1 and "like_url" are shared with facebookLikeWithBrowser, which differs only
        // by the with_browser flag and by taking no callback.
        intent.putExtra("action_id", 1);
        intent.putExtra("action_type", LoginType.TYPE_FACEBOOK_LOGIN);
        Bundle bundle = new Bundle();
            bundle.putString("like_url", likeTarget);
        intent.putExtra("action_bundle", bundle);
        activity.startActivity(intent);
    }

    @Override
    public void facebookLikeWithBrowser(Activity activity, String likeTarget) {
        if (null == activity || TextUtils.isEmpty(likeTarget)) {
            return;
        }

        // No callback can be registered here, so the caller gets no result for this action.
        Intent intent = new Intent(activity, ActionHandleActivity.class);
        intent.putExtra("action_id", 1);
        intent.putExtra("action_type", LoginType.TYPE_FACEBOOK_LOGIN);
        Bundle bundle = new Bundle();
            bundle.putString("like_url", likeTarget);
            bundle.putBoolean("with_browser", true);
        intent.putExtra("action_bundle", bundle);
        activity.startActivity(intent);
    }

    @Override
    public void facebookSharePhoto(Activity activity) {
        // Every photo overload ends in the four-argument version with an empty share text, so only
        // the text-taking overload can add "share_text".
        facebookSharePhoto(activity, null, null);
    }

    @Override
    public void facebookSharePhoto(Activity activity, ActivityResultCallback callback) {
        facebookSharePhoto(activity, null, callback);
    }

    @Override
    public void facebookSharePhoto(Activity activity, String localImagePath) {
        facebookSharePhoto(activity, localImagePath, null);
    }

    @Override
    public void facebookSharePhoto(Activity activity, String localImagePath, ActivityResultCallback callback) {
        facebookSharePhoto(activity, "", localImagePath, callback);
    }

    @Override
    public void facebookSharePhoto(Activity activity, String shareText, String localImagePathOrUrls, ActivityResultCallback callback) {
        // Both shareText and the path are optional; each is added to action_bundle only when
        // non-empty, so the bundle may be empty.
        if (null == activity) {
            return;
        }

        String callbackKey = null;
        if (null != callback) {
            try {
                callbackKey = SDKRuntime.getInstance().registerRemoteCallback(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(activity, ActionHandleActivity.class);
        // action_id 10 is also used by the Twitter, Discord and Instagram photo shares;
        // action_type tells them apart.
        intent.putExtra("action_id", 10);
        intent.putExtra("action_type", LoginType.TYPE_FACEBOOK_LOGIN);
        if (!TextUtils.isEmpty(callbackKey)) {
            intent.putExtra("action_callback_key", callbackKey);
        }
        Bundle bundle = new Bundle();

        if (!TextUtils.isEmpty(localImagePathOrUrls)) {
            bundle.putString("share_file_path", localImagePathOrUrls);
        }

        if (!TextUtils.isEmpty(shareText)) {
            bundle.putString("share_text", shareText);
        }

        intent.putExtra("action_bundle", bundle);
        activity.startActivity(intent);
    }

    @Override
    public void facebookShareLink(Activity activity, String linkUrl, String imageUrl, String title, String description) {
        // Delegates with no callback.
        facebookShareLink(activity, linkUrl, imageUrl, title, description, null);
    }

    @Override
    public void facebookShareLink(Activity activity, String linkUrl, String imageUrl, String title,
                                  String description, ActivityResultCallback callback) {
        // Only linkUrl is required; image, title and description are each added to the bundle only
        // when non-empty.
        if (null == activity || TextUtils.isEmpty(linkUrl)) {
            return;
        }

        String callbackKey = null;
        if (null != callback) {
            try {
                callbackKey = SDKRuntime.getInstance().registerRemoteCallback(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(activity, ActionHandleActivity.class);
        intent.putExtra("action_id", 11);
        intent.putExtra("action_type", LoginType.TYPE_FACEBOOK_LOGIN);
        if (!TextUtils.isEmpty(callbackKey)) {
            intent.putExtra("action_callback_key", callbackKey);
        }
        Bundle bundle = new Bundle();
            bundle.putString("share_url", linkUrl);
            if (!TextUtils.isEmpty(imageUrl)) {
                // The image URL goes under the "preview_url" key, which facebookAppInvite uses for
                // its link.
                bundle.putString("preview_url", imageUrl);
            }
            if (!TextUtils.isEmpty(title)) {
                bundle.putString("share_title", title);
            }
            if (!TextUtils.isEmpty(description)) {
                bundle.putString("share_desc", description);
            }
        intent.putExtra("action_bundle", bundle);
        activity.startActivity(intent);
    }

    @Override
    public void facebookShareVideo(Activity activity, String localVideoPath, ActivityResultCallback callback) {
        if (null == activity) {
            return;
        }

        String callbackKey = null;
        if (null != callback) {
            try {
                callbackKey = SDKRuntime.getInstance().registerRemoteCallback(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(activity, ActionHandleActivity.class);
        // action_id 13 with "share_file_path" matches the video branch of the Twitter, Discord and
        // Instagram shares.
        intent.putExtra("action_id", 13);
        intent.putExtra("action_type", LoginType.TYPE_FACEBOOK_LOGIN);
        if (!TextUtils.isEmpty(callbackKey)) {
            intent.putExtra("action_callback_key", callbackKey);
        }
        Bundle bundle = new Bundle();

        if (!TextUtils.isEmpty(localVideoPath)) {
            bundle.putString("share_file_path", localVideoPath);
        }
        intent.putExtra("action_bundle", bundle);
        activity.startActivity(intent);
    }

    /**
     * Facebook  发送game request
     */
    @Override
    public void facebookGameRequest(Activity activity, String requestTypeId, String titleId, String messageId, String requestDataId, int requestTargetTypeFlag, ActivityResultCallback callback) {
        // Only requestTypeId is required. Title, message and extra data are put into the bundle
        // even when null, and the target flag is passed through unchanged as an int under
        // action_id 3.
        if (null == activity || TextUtils.isEmpty(requestTypeId)) {
            return;
        }

        String callbackKey = null;
        if (null != callback) {
            try {
                callbackKey = SDKRuntime.getInstance().registerRemoteCallback(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(activity, ActionHandleActivity.class);
        intent.putExtra("action_id", 3);
        intent.putExtra("action_type", LoginType.TYPE_FACEBOOK_LOGIN);
        if (!TextUtils.isEmpty(callbackKey)) {
            intent.putExtra("action_callback_key", callbackKey);
        }
        Bundle bundle = new Bundle();
        bundle.putString("request_type_id", requestTypeId);
            bundle.putString("share_title", titleId);
            bundle.putString("share_desc", messageId);
            bundle.putString("request_ext", requestDataId);
            bundle.putInt("request_target_flag", requestTargetTypeFlag);

        intent.putExtra("action_bundle", bundle);
        activity.startActivity(intent);
    }

    @Override
    public void startPayWithDB(int giftId, String userName, String switchId, ActivityResultCallback callback) {
        // Checks run in this order: a session user must exist (code 4), giftId must not exceed the
        // user's stored rest points (code -50), then giftId must be positive and userName
        // non-empty (code -44). With rest points 100, giftId 150 gives -50, while giftId 80 with
        // an empty userName gives -44. Only a fully valid call queues a ConsumePointsTask, and its
        // result arrives later on the callback.
        UserSession us = (UserSession) SDKRuntime.getInstance().
                getManager(0);

        User user = us.getUser();
        if (null == user) {
            deliverResult(callback, false, 4, "No user infor", null);
            return;
        }

        // Compares against the balance cached on the user, which ConsumePointsCallback refreshes
        // after each successful consume.
        if (giftId > user.userInfo.getRestPoint()) {
            deliverResult(callback, false, -50, "not enough for pay", null);
            return;
        }

        Map params = new HashMap();
        if (giftId <= 0 || TextUtils.isEmpty(userName)) {
            deliverResult(callback, false, -44, "Invalid parameter", null);
            return;
        }
        // Numbers are sent as strings; giftId becomes "amount" and userName becomes "context".
        params.put("app_uid", "" + user.getAppUid());
        params.put("app_token", user.getAppToken());
        params.put("app_id", SDKRuntime.getInstance().getConfigParmsInfo().getAppId());
        if (!TextUtils.isEmpty(switchId)) {
            params.put("notify_area", switchId);
        }
        // device_id1 is always put, whatever the ad id lookup returns, while notify_area and
        // device_id2 are sent only when non-empty.
        params.put("device_id1", DeviceUtils.getGoogleAdId(SDKRuntime.getInstance().getApplicationContext()));
        String deviceId2 = DeviceUtils.getAndroidId(SDKRuntime.getInstance().getApplicationContext());
        if (!TextUtils.isEmpty(deviceId2)) {
            params.put("device_id2", deviceId2);
        }
        params.put("plat_type", "1");
        params.put("context", userName);
            params.put("amount", "" + giftId);

        // The request is queued on the short-task executor, so this method returns before it is
        // sent.
        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new
                ConsumePointsTask(this, callback, params));
    }

    public void pullGameRequests(String reqIds, int page, ActivityResultCallback callback) {
        // Rejects an empty id list or a page below 1 with code 3 before any task is queued; page 1
        // is the first accepted value.
        if (TextUtils.isEmpty(reqIds) || page < 1) {
            deliverResult(callback, false, 3,
                    "Invalid parameter", null);
            return;
        }

        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new
                PullGameRequestsTask(this, callback, reqIds, page));
    }

    @Override
    public void facebookPullGameRequests(String reqIds, int page, final ActivityResultCallback callback) {
        // With a null callback nothing is queued and nothing is reported. Exceptions from
        // pullGameRequests are printed, not thrown.
        if (null == callback) return;
        try {
            pullGameRequests(reqIds, page, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void twitterSharePhoto(Activity activity, String shareText, String localImagePathOrUrls, ActivityResultCallback callback) {
        startTwitterShare(activity, 0, shareText, localImagePathOrUrls, callback);
    }

    @Override
    public void twitterShareText(Activity activity, String shareText, ActivityResultCallback callback) {
        // Type 1 falls to the default branch of startTwitterShare, so text shares get action_id 11
        // and no file path.
        startTwitterShare(activity, 1, shareText, null, callback);
    }

    @Override
    public void twitterShareVideo(Activity activity, String shareText, String localVideoPath, ActivityResultCallback callback) {
        startTwitterShare(activity, 2, shareText, localVideoPath, callback);
    }

    @Override
    public void querySkuItemDetails(final String[] productIds, final ActivityResultCallback callback) {
        // Accepts 1 to 20 product ids. A null array, an empty one or one with 21 ids is answered
        // at once with code 3.
        if (null == productIds || productIds.length <= 0 || productIds.length > 20) {
            deliverResult(callback, false, 3, "productId parameter is null or over 20 ", null);
            return;
        }
        // The query runs on the sub-thread handler and goes to the invoker in manager slot 1 with
        // item type "inapp"; if that manager is absent, the callback is never called.
        SDKRuntime.getInstance().getThreadManager().getSubThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                AbstractJsInvoker jsInvoker = SDKRuntime.getInstance().getManager(1);
                if (null != jsInvoker) {
                    jsInvoker.invoke("queryItems", "inapp", productIds, callback);
                }
            }
        });
    }

    @Override
    public void querySkuItemDetailsSub(final String[] productIds, final ActivityResultCallback callback) {
        if (null == productIds || productIds.length <= 0 || productIds.length > 20) {
            deliverResult(callback, false, 3, "productId parameter is null or over 20 ", null);
            return;
        }
        // Same flow as querySkuItemDetails, but the invoker is asked for type "subs" instead of
        // "inapp".
        SDKRuntime.getInstance().getThreadManager().getSubThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                AbstractJsInvoker jsInvoker = SDKRuntime.getInstance().getManager(1);
                if (null != jsInvoker) {
                    jsInvoker.invoke("queryItems", "subs", productIds, callback);
                }
            }
        });
    }

    /**
     * Shared builder for the three Twitter share methods. It registers the optional callback, maps
     * shareType to an action_id and always adds share_text to the bundle, even when it is null.
     */
    private void startTwitterShare(Activity activity, int shareType, String shareText, String localImagePathOrUrls, ActivityResultCallback callback) {
        if (null == activity) {
            return;
        }

        String callbackKey = null;
        if (null != callback) {
            try {
                callbackKey = SDKRuntime.getInstance().registerRemoteCallback(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(activity, ActionHandleActivity.class);
        Bundle bundle = new Bundle();
        // 0 maps to action_id 10 and 2 maps to 13, both with a file path; every other value,
        // including the 1 used for text, maps to 11 without one.
        switch (shareType) {
            case 0:
                intent.putExtra("action_id", 10);
                bundle.putString("share_file_path", localImagePathOrUrls);
                break;
            case 2:
                intent.putExtra("action_id", 13);
                bundle.putString("share_file_path", localImagePathOrUrls);
                break;
            default:
                intent.putExtra("action_id", 11);
                break;
        }

        intent.putExtra("action_type", LoginType.TYPE_TWITTER_LOGIN);
        if (!TextUtils.isEmpty(callbackKey)) {
            intent.putExtra("action_callback_key", callbackKey);
        }

        bundle.putString("share_text", shareText);
        intent.putExtra("action_bundle", bundle);
        activity.startActivity(intent);
    }

    @Override
    public void instagramShare(Activity activity, int type, String imageFilePath, ActivityResultCallback callback) {
        if (activity == null) {
            return;
        }

        String callbackKey = null;
        if (null != callback) {
            try {
                callbackKey = SDKRuntime.getInstance().registerRemoteCallback(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString("share_file_path", imageFilePath);
        // ins_share_type 1 distinguishes this from instagramShareToStories, which sets 2.
        bundle.putInt("ins_share_type", 1);
        Intent intent = new Intent(activity, ActionHandleActivity.class);
        intent.putExtra("action_bundle", bundle);
        intent.putExtra("action_type", LoginType.TYPE_INSTAGRAM_LOGIN);

        // As in discordShare, only 13 and 10 set an action_id; other types start the activity
        // without one.
        switch (type) {
            case 13:    // 发送视频Type
                intent.putExtra("action_id", 13);
                break;
            case 10:    // 发送图片
                intent.putExtra("action_id", 10);
                break;
        }

        if (!TextUtils.isEmpty(callbackKey)) {
            intent.putExtra("action_callback_key", callbackKey);
        }
        activity.startActivity(intent);
    }

    @Override
    public void instagramShareToStories(Activity activity, String stickerImageFilePath, String backgroundImageFilePath, ActivityResultCallback callback) {
        if (activity == null) {
            return;
        }

        String callbackKey = null;
        if (null != callback) {
            try {
                callbackKey = SDKRuntime.getInstance().registerRemoteCallback(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Bundle bundle = new Bundle();
        // Both paths are put as given, null included.
        bundle.putString("share_background_file_path", backgroundImageFilePath);
        bundle.putString("share_stick_file_path", stickerImageFilePath);
        bundle.putInt("ins_share_type", 2);

        Intent intent = new Intent(activity, ActionHandleActivity.class);
        intent.putExtra("action_bundle", bundle);
        intent.putExtra("action_type", LoginType.TYPE_INSTAGRAM_LOGIN);
        // The action_id is fixed at 10 whatever the input, and the sticker and background paths
        // use their own keys rather than share_file_path.
        intent.putExtra("action_id", 10);
        if (!TextUtils.isEmpty(callbackKey)) {
            intent.putExtra("action_callback_key", callbackKey);
        }
        activity.startActivity(intent);
    }
}
