package com.galnotra.sdk;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

/**
 * A piece of billing work that BillingManager runs once the Play billing client is connected. The
 * client is handed in again after a reconnect (setBillingClient).
 */
public abstract class BillingTask implements Runnable {

    public BillingClient billingClient;
    public BillingCallback callback;

    public BillingTask(BillingClient billingClient, BillingCallback callback) {
        this.billingClient = billingClient;
        this.callback = callback;
    }

    public void setBillingClient(BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    public void setCallback(BillingCallback callback) {
        this.callback = callback;
    }

    public BillingCallback getCallback() {
        return callback;
    }

    public boolean isSubscriptionSupported() {
        if (billingClient == null) {
            return false;
        }
        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }
}
