/*
 * Requests the status of a payment order by serial number on path 608 and passes the reply to
 * observers such as PayOrderStatusObserver. Only the seven-argument onReceive, which also carries
 * an error object, forwards anything. The six-argument variant is empty.
 */
package com.galnotra.sdk.payment.tpp.internal.handler;

import android.os.Bundle;

import com.galnotra.sdk.ProtoHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayOrderStatusHandler extends ProtoHandler {

    public static final String TAG = "PayOrderStatusHandler";

    @Override
    public void onReceive(int path, Map<String, String> paramters, Bundle bundleHeader,
            boolean isSuccess, int errCode, JSONObject responseJson) {
    }

    @Override
    public void onReceive(int path, Map<String, String> paramters, Bundle bundleHeader,
            boolean isSuccess, int errCode, JSONObject responseJson, JSONObject responseError) {
        if (path == 608) {
            if (isSuccess) {
                notifyObservers(path, true, paramters, bundleHeader,
                        responseJson, responseError);
            } else {
                notifyObservers(path, false, paramters, bundleHeader,
                        errCode, responseJson, responseError);
            }
        }
    }

    /**
     * 发送订单查询请求
     * 
     * @param serials 流水号
     * @param extras 扩展参数
     */
    public void sendPayOrderStatus(String serials, HashMap<String, String> extras) {
        Map<String, String> parameters = new HashMap<String, String>();
        if (null != extras) {
            parameters.putAll(extras);
        }
        // serials goes in after the extras, so it replaces any serials entry among them. A null
        // serials is stored as a null value.
        parameters.put("serials", serials);
        sendHttpsRequest(608, parameters, null);
    }
}
