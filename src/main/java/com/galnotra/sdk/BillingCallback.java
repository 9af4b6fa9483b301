/*
 * Abstract set of callbacks through which a billing flow reports its progress: connection,
 * warnings and errors, product loading, purchase updates, restores, consumption, queries and sync.
 * It passes GoogleOrder objects alongside Play Billing Purchase and ProductDetails lists. A
 * subclass must implement every method, and several of them take an int channel to tell sources
 * apart.
 */
package com.galnotra.sdk;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingCallback {

    public abstract void onWarning(int channel, String message);

    public abstract void onErrorMessage(int channel, String message);

    public abstract void onConnectionResult(int channel);

    public abstract void onOrderUpdated(int channel, GoogleOrder order);

    public abstract void onProductsLoaded(int channel, ArrayList<GoogleOrder> orders, List<ProductDetails> productDetails);

    public abstract void onPurchasesUpdated(List<Purchase> purchases);

    public abstract void onPurchasesRestored(int channel, List<Purchase> active, List<Purchase> archived);

    public abstract void onOrdersConsumed(List<GoogleOrder> orders, int channel);

    /**
     * The third list holds ProductDetails, whatever its parameter name says.
     */
    public abstract void onPurchaseDetailsResult(BillingResult billingResult, List<Purchase> active, List<ProductDetails> archived);

    /**
     * The last argument is a single GoogleOrder, not a list.
     */
    public abstract void onPurchaseResult(BillingResult billingResult, List<Purchase> active, GoogleOrder archived);

    public abstract void onOrderProducts(GoogleOrder order, List<ProductDetails> productDetails);

    public abstract void onOrdersQueried(String paymentStatus, ArrayList<GoogleOrder> queriedOrders, List<Purchase> googleOrders);

    public abstract void onOrderConsumed(GoogleOrder order, BillingResult billingResult);

    public abstract void onOrderFailed(GoogleOrder order, BillingResult billingResult);

    /**
     * Synced orders arrive as GoogleOrder objects, while those not synced stay as raw Purchase
     * records.
     */
    public abstract void onOrdersSynced(String paymentStatus, List<GoogleOrder> syncedOrders, List<Purchase> nonSyncedGoogleOrders);
}
