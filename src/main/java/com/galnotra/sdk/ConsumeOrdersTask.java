/*
 * Consumes the Play purchase token of each order asynchronously, then reports each outcome both to
 * PayLogReporter and to the billing callback. run only starts one consume call per order and
 * returns at once. The results come back later through the listener, one for each order, and each
 * is matched to its order through the captured loop variable.
 */
package com.galnotra.sdk;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.common.util.LLog;

import java.util.List;

/**
 * Consumes the Play purchases of delivered orders, one consume call per purchase token, and tells
 * the callback of each order's outcome.
 */
public class ConsumeOrdersTask extends BillingTask {
    public static final String TAG = "ConsumeOrdersTask";

    public List<GoogleOrder> orders;

    public ConsumeOrdersTask(BillingClient billingClient, List<GoogleOrder> orders, BillingCallback callback) {
        super(billingClient, callback);
        this.orders = orders;
    }

    @Override
    public void run() {
        // With no billing client, or a list that hasOrders rejects, nothing is consumed and the
        // callback is never called.
        if (billingClient == null || !GooglePayUtils.hasOrders(orders)) {
            return;
        }
        for (final GoogleOrder order : orders) {
            ConsumeParams params = ConsumeParams.newBuilder()
                    .setPurchaseToken(order.getPurchaseToken())
                    .build();
            billingClient.consumeAsync(params, (BillingResult billingResult, String purchaseToken) -> {
                LLog.d(TAG, "consume " + order.getProductId() + " >> " + billingResult.getResponseCode());
                // Only an OK code counts as consumed; any other code takes the failure branch.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Passes the whole order list along with the token this result belongs to.
                    PayLogReporter.reportGoogleOrderPoint(PayLogReporter.consumedPurchases, orders, purchaseToken);
                    if (callback != null) {
                        callback.onOrderConsumed(order, billingResult);
                    }
                } else {
                    // The failure is logged with the billing library's response code and debug
                    // message.
                    PayLogReporter.reportPurchaseFailed(PayLogReporter.ackOrderFailed,
                            billingResult.getResponseCode(), billingResult.getDebugMessage());
                    if (callback != null) {
                        callback.onOrderFailed(order, billingResult);
                    }
                }
            });
        }
    }
}
