/*
 * Puts a BillingClient subclass into BillingManager's static billingClient field. It reports one
 * purchase, built from the given JSON with a fixed signature, to the first purchase query, and
 * passes every later query to the base class. install creates the client, starts its connection
 * and stores it; uninstall sets the field back to null.
 */
package com.galnotra.sdk;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.galnotra.sdk.base.strategy.pay.google.GooglePayManager;

import java.util.Collections;

/**
 * Test-only billing client that holds one paid in-app purchase the game has not been given yet;
 * uninstall() lets the SDK build its own client again.
 */
class OwnedPurchaseBilling extends BillingClient {

    private final Purchase purchase;
    /**
     * Turns true on the first query and never back, so each installed client hands out its
     * purchase once.
     */
    private boolean served;

    private OwnedPurchaseBilling(Purchase purchase) {
        super(GooglePayManager.getBillingManager());
        this.purchase = purchase;
    }

    static void install(String purchaseJson) throws Exception {
        OwnedPurchaseBilling client = new OwnedPurchaseBilling(new Purchase(purchaseJson, "sig"));
        // Both callbacks are empty, so the setup result is never checked before the client is
        // stored.
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }
        });
        BillingManager.billingClient = client;
    }

    static void uninstall() {
        BillingManager.billingClient = null;
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // The in-app query comes first.
        if (!served) {
            served = true;
            // The listener runs on the calling thread before this method returns, with code OK
            // whatever the params ask for.
            listener.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
                    Collections.singletonList(purchase));
        } else {
            super.queryPurchasesAsync(params, listener);
        }
    }
}
