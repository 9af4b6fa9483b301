/*
 * Gives every BillingCallback method overridden here an empty body, so a subclass overrides only
 * the events it needs and the rest do nothing.
 */
package com.galnotra.sdk;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * BillingCallback Adapter
 */
public abstract class PayCallbackAdapter extends BillingCallback {

  /**
   * BillingManager.startConnection calls this with the setup result code, OK or a failure code,
   * but only when a callback was passed to it.
   */
  @Override
  public void onConnectionResult(int billingResponseCode) {

  }

  @Override
  public void onOrderUpdated(int billingResponseCode, GoogleOrder pendingOrder) {

  }

  @Override
  public void onErrorMessage(int billingResponseCode, String errorMsg) {

  }

  @Override
  public void onProductsLoaded(int currStep, ArrayList<GoogleOrder> pendingOrders, List<ProductDetails> productDetails) {

  }

  @Override
  public void onPurchasesRestored(int billingResponseCode, List<Purchase> purchases, List<Purchase> purchaseList2) {

  }

  @Override
  public void onOrderConsumed(GoogleOrder order, BillingResult billingResult) {

  }

  /**
   * @param billingResult {@link BillingResult}
   * @param purchases     {@link List<Purchase>}
   * @param pendingOrder  {@link GoogleOrder}
   */
  @Override
  public void onPurchaseResult(BillingResult billingResult, List<Purchase> purchases, GoogleOrder pendingOrder) {

  }

  /**
   * BillingManager.onPurchasesUpdated sends every result except OK with purchases and user cancel
   * here, always with null product details.
   */
  @Override
  public void onPurchaseDetailsResult(BillingResult billingResult, List<Purchase> purchases, List<ProductDetails> productDetailsList) {

  }

  @Override
  public void onOrderFailed(GoogleOrder order, BillingResult billingResult) {

  }

  @Override
  public void onOrderProducts(GoogleOrder order, List<ProductDetails> mProductDetail) {

  }

  @Override
  public void onOrdersQueried(String step, ArrayList<GoogleOrder> purchaseList, List<Purchase> inAppPurchaseList) {

  }

  @Override
  public void onOrdersSynced(String step, List<GoogleOrder> purchaseList, List<Purchase> inAppPurchaseList) {
  }

  /**
   * Reached from BillingManager.onPurchasesUpdated on USER_CANCELED; the list is passed unchecked
   * and may be null.
   */
  @Override
  public void onPurchasesUpdated(List<Purchase> purchases) {

  }

  @Override
  public void onOrdersConsumed(List<GoogleOrder> googleOrders, int currStep) {

  }

  @Override
  public void onWarning(int billingResponseCode, String message) {

  }
}
