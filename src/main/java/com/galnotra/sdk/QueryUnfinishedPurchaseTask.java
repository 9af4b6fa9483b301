/*
 * Finds purchases that were never completed and returns them through onPurchasesRestored. The
 * first stage queries in-app purchases. Acknowledged ones carrying a profile id are consumed in
 * the background; the rest are collected in `in`. If subscriptions are supported, a second query
 * runs from inside the first listener and collects unacknowledged subscriptions in `sub`; that
 * stage then delivers the callback. Otherwise the first stage delivers it with an empty `sub`. At
 * most one onPurchasesRestored call happens per run.
 */
package com.galnotra.sdk;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.galnotra.sdk.common.util.LLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询未完成的补单
 */
public class QueryUnfinishedPurchaseTask extends BillingTask {
    public static final String TAG = "QueryUnfinishedPurchaseTask";

    public QueryUnfinishedPurchaseTask(BillingClient billingClient,
                                       BillingCallback cb) {
        super(billingClient, cb);
    }


    @Override
    public void run() {
        try {
            LLog.d(
                    TAG,
                    "queryAllUnFinishedPurchases 开始查找所有为完成的商品>>> ");
            // The first stage covers in-app products only; subscriptions are queried in the nested
            // stage.
            QueryPurchasesParams queryPurchasesParams =
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            // With no client no query is sent and the callback never fires.
            if (billingClient != null) {
                billingClient.queryPurchasesAsync(queryPurchasesParams,
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(
                                    BillingResult billingResult,
                                    List<Purchase> list) {
                                // Fresh lists are made for each response. The nested subscription
                                // listener fills sub and passes both lists on.
                                List<Purchase> in = new ArrayList<>();
                                List<Purchase> sub = new ArrayList<>();
                                // A failed in-app query skips collection but still moves on to the
                                // subscription stage with an empty in.
                                if (billingResult.getResponseCode() ==
                                        BillingClient.BillingResponseCode.OK) {
                                    if (GooglePayUtils.hasPurchases(list)) {
                                        for (final Purchase purchase : list) {
                                            // A purchase is consumed only when it has both a
                                            // non-empty profile id and acknowledgement. Example:
                                            // acknowledged with no profile id goes to in; profile
                                            // id but unacknowledged goes to in.
                                            if (!TextUtils.isEmpty(GooglePayUtils.getObfuscatedProfileId(purchase))
                                                    && purchase.isAcknowledged()) { //已确认且带有账号信息，走消耗流程
                                                ConsumeParams consumeParams =
                                                        ConsumeParams.newBuilder()
                                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                                .build();
                                                // The consume runs in the background: its result
                                                // changes neither in nor the callback, and it may
                                                // finish after onPurchasesRestored.
                                                billingClient.consumeAsync(consumeParams,
                                                        new ConsumeResponseListener() {
                                                            @Override
                                                            public void onConsumeResponse(
                                                                    BillingResult billingResult,
                                                                    String s) {
                                                                LLog.d(
                                                                        TAG,
                                                                        "QueryUnfinishedPurchaseTask 异步消费商品成功  >>> " + purchase.toString());

                                                                // Reports the whole queried list together with the
                                                                // token string the consume listener received.
                                                                PayLogReporter.reportPurchasesToken("consumed_purchases", list, s);
                                                            }
                                                        });

                                            } else {
                                                String orderId = purchase.getOrderId();
                                                List<String> productId = purchase.getProducts();
                                                LLog.reportTraceLog(TAG, "补单 add inapp orderId>> " +
                                                        (TextUtils.isEmpty(orderId) ? "null" : orderId) +
                                                        " productId>>" + (productId != null ? productId :
                                                        "null"));
                                                in.add(purchase);
                                            }
                                            LLog.d(
                                                    TAG,
                                                    "QueryUnfinishedPurchaseTask inApp商品>>> " + purchase.toString());
                                            LLog.d(
                                                    TAG,
                                                    "QueryUnfinishedPurchaseTask inApp商品  >> " +
                                                            "getPurchaseState >>> " + purchase.getPurchaseState());
                                            LLog.d(
                                                    TAG,
                                                    "QueryUnfinishedPurchaseTask inApp商品  >> " +
                                                            "isAcknowledged >>> " + purchase.isAcknowledged());
                                            LLog.d(
                                                    TAG,
                                                    "QueryUnfinishedPurchaseTask inApp商品  >> " +
                                                            "isAutoRenewing >>> " + purchase.isAutoRenewing());
                                        }
                                    }
                                    // Runs on every OK response, even when in is empty.
                                    PayLogReporter.reportPurchasesPoint("retry_ack_orders", in);
                                    LLog.d(
                                            TAG,
                                            "queryAllUnFinishedPurchases 查找购买过的商品 >>>  in数量： " +
                                                    in.size());
                                } else {
                                    LLog.reportTraceLog(TAG, "补单 failed >> " + billingResult);
                                }

                                // Decides which stage delivers the callback: the subscription
                                // listener if true, this listener if false.
                                if (isSubscriptionSupported()) {
                                    // 继续查询订阅类型的未完成购买
                                    QueryPurchasesParams queryPurchasesParams =
                                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();

                                    PurchasesResponseListener responseListener =
                                            new PurchasesResponseListener() {
                                                @Override
                                                public void onQueryPurchasesResponse(
                                                        BillingResult result,
                                                        List<Purchase> purchases) {

                                                    // Only an OK subscription result reaches the
                                                    // callback, and it carries this second query's
                                                    // response code.
                                                    if (result.getResponseCode() ==
                                                            BillingClient.BillingResponseCode.OK) {
                                                        if (GooglePayUtils.hasPurchases(purchases)) {
                                                            for (final Purchase purchase : purchases) {
                                                                //未确认的订阅加入补单列表
                                                                if (!purchase.isAcknowledged()) {
                                                                    String orderId = purchase.getOrderId();
                                                                    purchase.getProducts();
                                                                    LLog.reportTraceLog(TAG, "补单 sub orderId>> " + (TextUtils.isEmpty(orderId) ? "null" : orderId));
                                                                    sub.add(purchase);//增加订阅商品
                                                                }
                                                                LLog.d(
                                                                        TAG,
                                                                        "QueryUnfinishedPurchaseTask  SUB商品商品>>> " + purchase.toString());
                                                                LLog.d(
                                                                        TAG,
                                                                        "QueryUnfinishedPurchaseTask  SUB商品商品  >> " +
                                                                                "getPurchaseState >>> " + purchase.getPurchaseState());
                                                                LLog.d(
                                                                        TAG,
                                                                        "QueryUnfinishedPurchaseTask  SUB商品商品  >> " +
                                                                                "isAcknowledged >>> " + purchase.isAcknowledged());
                                                                LLog.d(
                                                                        TAG,
                                                                        "QueryUnfinishedPurchaseTask  SUB商品商品  >> " +
                                                                                "isAutoRenewing >>> " + purchase.isAutoRenewing());
                                                            }
                                                        }
                                                        LLog.d(
                                                                TAG,
                                                                "queryAllUnFinishedPurchases 查找购买过的商品 over " +
                                                                        ">>>  in数量： " +
                                                                        in.size() + " >> sub数量： " + sub.size());
                                                        // in still holds what the in-app stage collected, so
                                                        // both lists arrive together.
                                                        if (callback != null) {
                                                            callback.onPurchasesRestored(
                                                                    result.getResponseCode(),
                                                                    in,
                                                                    sub);
                                                        }
                                                    } else {
                                                        // A failed subscription query is only logged;
                                                        // onPurchasesRestored is not called, even if in has
                                                        // entries.
                                                        LLog.reportTraceLog(TAG, "补单 failed >> " + result);

                                                    }
                                                }
                                            };
                                    // Sent from inside the first listener, so the two queries
                                    // always run one after the other.
                                    billingClient.queryPurchasesAsync(queryPurchasesParams, responseListener);
                                } else {
                                    if (callback != null) {
                                        // Carries the in-app response code, which may be an error
                                        // with both lists empty; sub is always empty here.
                                        callback.onPurchasesRestored(billingResult.getResponseCode(), in, sub);
                                    }
                                }

                            }
                        });
            }
        } catch (Exception e) {
        }

    }


}
