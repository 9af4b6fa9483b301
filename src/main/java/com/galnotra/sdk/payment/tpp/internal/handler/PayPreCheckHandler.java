/*
 * Runs an order pre-check before payment on path 315. preCheck merges the caller's extras, the
 * common identifier parameters, the logged-in user's uid and token, the amount and a mapped pay
 * type. Replies go to observers such as PreCheckObserver. With no logged-in user, nothing is sent.
 * Instead, a failure with code 10020013 is pushed through onReceive, so observers learn of it the
 * same way as a server failure.
 */
package com.galnotra.sdk.payment.tpp.internal.handler;

import android.os.Bundle;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.UserSession;
import com.galnotra.sdk.ProtoHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayPreCheckHandler extends ProtoHandler {
    @Override
    public void onReceive(int path, Map<String, String> paramters, Bundle bundleHeader, boolean isSuccess, int errCode, JSONObject responseJson) {

    }

    @Override
    public void onReceive(int path, Map<String, String> paramters, Bundle bundleHeader,
                          boolean isSuccess, int errCode, JSONObject responseJson,
                          JSONObject responseError) {
        if (path == 315) {
            if (isSuccess) {
                notifyObservers(path, true, paramters,
                        bundleHeader, responseJson, responseError);
            } else {
                notifyObservers(path, false, paramters,
                        bundleHeader, errCode, responseJson, responseError);
            }
        }
    }

    /**
     * 下单预检测查询。
     *
     * @param amount  总金额
     * @param payType 支付渠道
     * @param extras  扩展参数
     */
    public void preCheck(int amount, PayType payType, HashMap<String, String> extras) {
        Map<String, String> parameters = new HashMap<String, String>();
        if (null != extras) {
            parameters.putAll(extras);
        }
        // 添加公共参数
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(parameters);
        // The manager returned for 0 is cast to UserSession. A null user here selects the
        // local-failure branch below.
        User user = ((UserSession) SDKRuntime.getInstance().getManager(
                0)).getUser();
        if (null != user) {
            parameters.put("app_uid",
                    String.valueOf(user.getAppUid()));
            parameters.put("app_token",
                    user.getAppToken());
            // amount is sent as its plain decimal string, for example 600 becomes "600". No unit
            // conversion happens here.
            parameters.put(
                    "amount",
                    String.valueOf(amount));
            // Three pay types are rewritten to a server pay_type plus a client_type_pay tag. 101
            // and 1001 both send 3, tagged huabei and ali_scan. 1002 sends 4, tagged wechat_scan.
            // Any other value is sent unchanged and untagged.
            if (101 == payType.getPayType()) {
                parameters.put("pay_type",
                        String.valueOf(3));
                parameters.put("client_type_pay",
                        "huabei");
            } else if (1001 == payType.getPayType()) {
                parameters.put("pay_type",
                        String.valueOf(3));
                parameters.put("client_type_pay",
                        "ali_scan");
            } else if (1002 == payType.getPayType()) {
                parameters.put("pay_type",
                        String.valueOf(4));
                parameters.put("client_type_pay", "wechat_scan");
            } else {
                parameters.put("pay_type",
                        String.valueOf(payType.getPayType()));
            }
        } else {
            // 用户登录信息获取失败，不执行后续操作
            onReceive(315, null, null, false,
                    10020013, null, null);
            // The return keeps the request from being sent after the local failure has been
            // reported.
            return;
        }
        sendHttpsRequest(315,
                parameters, null);
    }
}
