/*
 * Turns GoogleOrder objects or Play Purchase objects into flat string maps for the pay server.
 * Every map starts from userParams, which adds the app id, the runtime's identifier info, and the
 * user's uid and token when someone is logged in. buildOrderParams puts one order's fields at the
 * top level. The list builders turn each order or purchase into one JSON object and store the
 * whole array as text under "orders".
 */
package com.galnotra.sdk;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.PayType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the pay server's request params for the Google Play steps: 326 (a Lilith order for a
 * product), 327 (deliver paid purchases) and 328 (look up purchases the server has no order for).
 * Orders and purchases travel as a JSON array under "orders".
 */
public class PurchaseUtils {

    public static Map<String, String> buildOrderParams(GoogleOrder order) {
        Map<String, String> params = userParams();
        // product_id and product_type are put even when null. Only the optional fields after them
        // go through putIfSet, which skips null and empty strings.
        params.put(Constants.HttpsConstants.ATTR_PAY_TYPE, String.valueOf(PayType.TYPE_GOOGLE.getPayType()));
        params.put("product_id", order.getProductId());
        params.put("product_type", order.getProductType());
        putIfSet(params, "open_id", order.getOpenId());
        putIfSet(params, Constants.HttpsConstants.ATTR_PAY_CONTEXT, order.getExt());
        putIfSet(params, "notify_area", order.getNotifyArea());
        putIfSet(params, Constants.HttpsConstants.ATTR_PAY_NOTIFY_URL, order.getNotifyUrl());
        return params;
    }

    /**
     * buildOrdersParams and buildConfirmParams both delegate to withOrders and return the same
     * content.
     */
    public static Map<String, String> buildOrdersParams(List<GoogleOrder> orders) {
        return withOrders(orders);
    }

    public static Map<String, String> buildConfirmParams(List<GoogleOrder> orders) {
        return withOrders(orders);
    }

    /**
     * The purchases Play returned for an order; each is sent with its signed record.
     */
    public static Map<String, String> buildPurchasesParams(List<Purchase> purchases, GoogleOrder order) {
        Map<String, String> params = userParams();
        JsonArray array = new JsonArray();
        // A null purchase list still yields an "orders" entry, holding the empty array.
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                JsonObject item = new JsonObject();
                item.addProperty("order_id", order != null ? order.getLilithOrderId() : GooglePayUtils.getObfuscatedProfileId(purchase));
                item.addProperty("google_order_id", purchase.getOrderId());
                // Only the first product of a purchase is sent; a purchase with no products gets a
                // null product_id.
                item.addProperty("product_id", purchase.getProducts().isEmpty() ? null : purchase.getProducts().get(0));
                item.addProperty("product_type", order != null ? order.getProductType() : null);
                item.addProperty("purchase_token", purchase.getPurchaseToken());
                // The record Play returned and its signature are passed on unchanged.
                item.addProperty("sign_data", purchase.getOriginalJson());
                item.addProperty("sign", purchase.getSignature());
                array.add(item);
            }
        }
        params.put("orders", array.toString());
        return params;
    }

    private static Map<String, String> withOrders(List<GoogleOrder> orders) {
        Map<String, String> params = userParams();
        JsonArray array = new JsonArray();
        // Unlike buildPurchasesParams, each item here also carries the order's ext as "context",
        // and every value comes from the stored order rather than from a Play purchase.
        if (orders != null) {
            for (GoogleOrder order : orders) {
                JsonObject item = new JsonObject();
                item.addProperty("order_id", order.getLilithOrderId());
                item.addProperty("google_order_id", order.getGoogleOrderId());
                item.addProperty("product_id", order.getProductId());
                item.addProperty("product_type", order.getProductType());
                item.addProperty("purchase_token", order.getPurchaseToken());
                item.addProperty("sign_data", order.getSignData());
                item.addProperty("sign", order.getSign());
                item.addProperty("context", order.getExt());
                array.add(item);
            }
        }
        params.put("orders", array.toString());
        return params;
    }

    private static Map<String, String> userParams() {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", SDKRuntime.getInstance().getConfigParmsInfo().getAppId());
        // Manager 0 is cast to UserSession. With no user logged in, the app uid and token are
        // simply absent from the map.
        User user = ((UserSession) SDKRuntime.getInstance().getManager(0)).getUser();
        if (user != null) {
            params.put(Constants.HttpsConstants.ATTR_APP_UID, String.valueOf(user.getAppUid()));
            params.put(Constants.HttpsConstants.ATTR_APP_TOKEN, user.getAppToken());
        }
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(params);
        return params;
    }

    /**
     * Keeps optional fields out of the map entirely when they are null or empty, instead of
     * sending empty strings.
     */
    private static void putIfSet(Map<String, String> params, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }
}
