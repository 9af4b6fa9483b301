/*
 * Turns an order into one pay request and finishes the payment from the response tagged with that
 * request's id. startPay resets payInfo and copies the base and order info into it. It then builds
 * the request params, registers a one-shot observer on SDKRuntime and sends the request through
 * payRequester. The observer's two callbacks split an answer that carries a result object from one
 * that carries only a code.
 */
package com.galnotra.sdk.base.strategy.pay.mycard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.galnotra.sdk.PayLogReporter;
import com.galnotra.sdk.ShareResultHandler;
import com.galnotra.sdk.UserInfoRequester;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.strategy.pay.BasePayStrategy;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.common.util.LLog;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * MyCard payment: the order (value, name, description, context) goes to the pay server as a pay
 * request (cmd 40); the server's answer ends the payment: an order it says is paid (pay_status 1)
 * succeeds with its order id, an order made but not paid fails as a failed purchase (10036126),
 * and a refused request fails with the server's error code.
 */
public class MyCardPayStrategy extends BasePayStrategy {
    public static final String TAG = "MyCardPayStrategy";
    public static final String KEY_REQUEST_ID = "pay_request_id";

    public final Map<String, String> payInfo = new HashMap<>();
    public final UserInfoRequester payRequester = new UserInfoRequester();

    public MyCardPayStrategy(Activity activity, PayType payType, PayCallback payCallback) {
        super(activity, payType, payCallback);
    }

    @Override
    public void startPay(Map<String, String> baseInfo, Map<String, String> extInfo) {
        // Cleared first, so keys left from an earlier payment don't show up in this payment's
        // result.
        payInfo.clear();
        if (baseInfo != null) {
            payInfo.putAll(baseInfo);
        }
        // Without order info there is nothing to send, so the payment fails at once with 10036100
        // and carries only the base info.
        if (extInfo == null) {
            notifyPayFinish(false, 10036100, payInfo);
            return;
        }
        payInfo.putAll(extInfo);
        Map<String, String> params = new HashMap<>();
        params.put(Constants.HttpsConstants.ATTR_PAY_TYPE, String.valueOf(getType().getPayType()));
        // Keys missing from the order map go into the request as null values.
        params.put("total_fee", extInfo.get("pay_value"));
        params.put("subject", extInfo.get("pay_name"));
        params.put("body", extInfo.get("pay_desc"));
        params.put(Constants.HttpsConstants.ATTR_PAY_CONTEXT, extInfo.get("context"));
        params.put("app_id", SDKRuntime.getInstance().getConfigParmsInfo().getAppId());

        // A fresh UUID tags this request; the observer can hear other requests' results too, so it
        // acts only on those whose extras carry this id.
        final String requestId = UUID.randomUUID().toString();
        Bundle extras = new Bundle();
        extras.putString(KEY_REQUEST_ID, requestId);
        SDKRuntime.getInstance().addObserver(new ShareResultHandler() {
            @Override
            public void onShareVideoResult(Map<String, String> params, Bundle extras, JSONObject result) {
                if (isMine(extras)) {
                    // The observer removes itself before it finishes the payment, so a request
                    // ends its payment once.
                    SDKRuntime.getInstance().deleteObserver(this);
                    payInfo.put("pay_order_id", result == null ? "" : result.optString("order_id"));
                    // Paid only when a result exists and its pay_status is 1. Any other status, or
                    // no result, fails with 10036126, and pay_order_id is then the response's
                    // order_id, or an empty string when there is no result.
                    boolean paid = result != null && result.optInt("pay_status") == 1;
                    PayLogReporter.reportPurchaseRequest(TAG, "mycard", paid, 40, 1, getType().getPayType(), String.valueOf(result));
                    notifyPayFinish(paid, paid ? 0 : 10036126, payInfo);
                }
            }

            @Override
            public void onShareCodeResult(Map<String, String> params, Bundle extras, int code) {
                if (isMine(extras)) {
                    SDKRuntime.getInstance().deleteObserver(this);
                    PayLogReporter.reportPurchaseRequest(TAG, "mycard", false, 40, 1, getType().getPayType(), String.valueOf(code));
                    // A bare code means the request itself was refused, and that code becomes the
                    // payment's error code.
                    notifyPayFinish(false, code, payInfo);
                }
            }

            private boolean isMine(Bundle extras) {
                return extras != null && requestId.equals(extras.getString(KEY_REQUEST_ID));
            }
        });
        LLog.d(TAG, "pay request >> " + params);
        // The observer is added before this call, so even a response delivered at once finds it in
        // place.
        payRequester.fetchUserInfo(params, extras);
    }

    @Override
    public View getPayView() {
        return null;
    }
}
