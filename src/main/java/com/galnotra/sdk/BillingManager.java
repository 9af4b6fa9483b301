/*
 * Wraps the Play Billing client for purchases, using one static BillingClient that is built lazily
 * with this manager as its purchase listener and shared by every instance. Query,
 * purchase-handling and consume requests are wrapped in BillingTask objects. These tasks run on
 * the short-task executor once the client is ready, or after a new connection succeeds.
 * launchPurchaseFlow stores the caller's callback and the order in static fields, then builds flow
 * parameters and launches on the UI thread. The later onPurchasesUpdated report is routed by
 * result code to that stored callback, together with the recorded order.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.common.util.LLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {

  public static final String TAG = "BillingManager";

  /**
   * These are compared with the order's getProductTypeValue(): 1 builds plain product params and 2
   * needs a subscription offer token. 3 matches neither branch, so no params are added for it.
   */
  public static final int PRODUCT_TYPE_INAPP = 1;
  public static final int PRODUCT_TYPE_SUBS = 2;
  public static final int PRODUCT_TYPE_OTHER = 3;

  /**
   * buy 按钮 点击后的回调接口. Static like the client, so the instance the client reports to
   * forwards results to the callback of the latest flow, whichever instance started it.
   */
  public static BillingCallback callback;

  /**
   * Only initBillingClient uses this. Since the client is static, the context of whichever
   * instance first builds it is the one passed to the builder.
   */
  public Context context;

  /**
   * 记录当前正在付款的order
   */
  public static GoogleOrder pendingOrder;

  public BillingManager(Context context) {
    this.context = context;
  }

  /**
   * Assigns the static field and returns the same order, so a caller can set and use it in one
   * expression.
   */
  public static GoogleOrder setPendingOrder(GoogleOrder pendingOrder) {
    return BillingManager.pendingOrder = pendingOrder;
  }

  /**
   * 需要等到mBillingClient可用时进行处理的task. 如果mBillingClient可用，立即开始执行任务。 否则开始连接服务. 如果 连接成功，在回调中执行剩余的task.
   */
  private void runWhenReady(BillingTask task) {
    // A missing or disconnected client triggers startConnection with a null callback. The task
    // then runs only if setup succeeds; a failed setup is only logged and the task is dropped.
    if (billingClient == null || !(billingClient.isReady())) {
      LLog.re(TAG, "mBillingClient is null or not ready");
      // If billing service was disconnected, we try to reconnect 1 time.
      startConnection(task, null);
    } else {
      // With a ready client, the task runs on the shared short-task executor, off the calling
      // thread.
      SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(task);
    }
  }

  /**
   * GOOGLE功能中获取BillingClient单例的方法
   */
  public static BillingClient billingClient;

  public static BillingClient getBillingClient() {
    return billingClient;
  }

  /**
   * 销毁Manager实例
   */
  public void destroy() {
    // The client is ended and cleared only when it is ready. A built but unconnected client stays
    // in the static field and is reused by the next initBillingClient.
    LLog.d(TAG, "Destroying the manager.");
    if (billingClient != null && billingClient.isReady()) {
      billingClient.endConnection();
      billingClient = null;
    }
  }

  /**
   * 用户发起一个购买请求
   */
  public void launchPurchaseFlow(final Activity activity, final GoogleOrder order,
      final List<ProductDetails> products,
      BillingCallback callback) {
    // Stored before launching because the result arrives later through onPurchasesUpdated, which
    // reads this static field. Any later launch, from any instance, replaces it.
    BillingManager.callback = callback;

    // Building and launching happen on the activity's UI thread, so this method returns before the
    // flow is launched.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        final List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        if (products != null) {

          // Every product is treated according to the order's type, not its own; an order of type
          // 3 adds nothing to the list.
          for (ProductDetails product : products) {
            // 需要匹配 product 类型
            if (order.getProductTypeValue() == PRODUCT_TYPE_INAPP) {
              ProductDetailsParams productDetailsParams =
                  ProductDetailsParams.newBuilder()
                      .setProductDetails(product)
                      .build();
              productDetailsParamsList.add(productDetailsParams);
            }
            if (order.getProductTypeValue() == PRODUCT_TYPE_SUBS) {
              // 获取订阅的offerToken
              String offerToken =
                      GooglePayUtils.getCheapestOfferToken(product.getSubscriptionOfferDetails());
              LLog.d(TAG, "offer.leaseToken() >> " + offerToken);

              // A product with no offer token is left out of the list.
              if (!TextUtils.isEmpty(offerToken)) {
                ProductDetailsParams productDetailsParams =
                        ProductDetailsParams.newBuilder()
                                .setProductDetails(product)
                                // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                // for a list of offers that are available to the user
                                .setOfferToken(offerToken)
                                .build();
                productDetailsParamsList.add(productDetailsParams);
              }
            }
          }

          // The loop above already reads the order, so this check only matters when the product
          // list is empty.
          if (order != null) {
            BillingFlowParams billingFlowParams = null;

            String productId = order.getProductId();

            if (!TextUtils.isEmpty(productId)) {
              if (productId.contentEquals("com.lilithgame.wrapper.t2.rew")) {
                billingFlowParams =
                        BillingFlowParams.newBuilder()
                                // 【强制】设置用户的序列化值
                                .setObfuscatedAccountId(order.getOpenId())

                                .setProductDetailsParamsList(productDetailsParamsList)

                                .setIsOfferPersonalized(order.isOfferPersonalized())

                                .build();
              } else if (!TextUtils.isEmpty(order.getLilithOrderId())) {
                // 发送订单所属的openId，lilithOrderId给 google play .
                billingFlowParams =
                        BillingFlowParams.newBuilder()
                                // 【强制】设置用户的序列化值
                                .setObfuscatedAccountId(order.getOpenId())
                                .setObfuscatedProfileId(order.getLilithOrderId())

                                .setProductDetailsParamsList(productDetailsParamsList)

                                .setIsOfferPersonalized(order.isOfferPersonalized())
                                .build();
              }
            }

            // 记录当前正在发起支付的订单.
            pendingOrder = setPendingOrder(order);

            // 发起支付
            BillingResult billingResult =
                    getBillingClient().launchBillingFlow(activity, billingFlowParams);

            // This code only reports whether the flow launched; the purchase outcome arrives
            // separately in onPurchasesUpdated.
            int responseCode = billingResult.getResponseCode();
            LLog.e(TAG, "startPayBill 支付响应码::--->[responseCode:  " + responseCode + "]");
            LLog.reportTraceLog("startPayBill",
                "startPayBill response 支付响应码::--->" + "[responseCode: " + " " + responseCode);
          }
        }
      }
    });
  }

  /**
   * The task is given the client as it is now, possibly null; when a connection is needed,
   * startConnection hands it the new client before it runs.
   */
  public void queryProducts(final BillingCallback callback) {
    runWhenReady(new QueryUnfinishedPurchaseTask(billingClient, callback));
  }


  /**
   * Start a connection to Play Billing service.
   */
  public void startConnection(final BillingTask task, final BillingCallback callback) {
    initBillingClient();
    // Each call registers a new listener. A disconnect is only logged, and reconnecting happens
    // only when a later runWhenReady finds the client not ready.
    billingClient.startConnection(new BillingClientStateListener() {

      @Override
      public void onBillingServiceDisconnected() {
        LLog.reportErrorLog("startServiceConnection", "Google Play connect fail!  >> ");
        LLog.d(TAG, "Google Play connect fail!");
      }

      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        // On OK the callback hears of success first. The task then runs directly inside this
        // listener, not on the executor used by runWhenReady.
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
          // 成功后，传递回调代表连接成功
          if (callback != null) {
            callback.onConnectionResult(billingResult.getResponseCode());
          }
          LLog.d(TAG, "Google Play connect success!");

          // task处理
          if (task != null) {
            // Needed because the task may have been built while the static client was still null.
            task.setBillingClient(getBillingClient());
            task.run();
          }
        } else {
          LLog.reportThirdErrorLog("pay_google", String.valueOf(billingResult.getResponseCode()),
              "startConnection " + billingResult.getDebugMessage());
          LLog.reportErrorLog("startServiceConnection", "billingResult not ok >> " + billingResult);
          if (callback != null) {
            callback.onConnectionResult(billingResult.getResponseCode());
          }
        }
      }
    });
  }

  /**
   * 处理拉起支付或支付后续操作.
   */
  public void handlePurchase(final String lilithOrderId,
      final int productTypeValue, final Map<String, GoogleOrder> pendingGoogleOrders,
      List<Purchase> purchases, BillingCallback callback) {
    // The start is logged before runWhenReady, so it is recorded even if the connection later
    // fails.
    PayLogReporter.reportQuerySkuDetailStart(TAG, productTypeValue, lilithOrderId, pendingGoogleOrders, purchases);
    runWhenReady(new QuerySkuDetailTask(
        billingClient,
        lilithOrderId,
        productTypeValue,
        pendingGoogleOrders,
        purchases, callback));
  }

  public void consumeOrders(List<GoogleOrder> googleOrders, BillingCallback callback) {
    runWhenReady(new ConsumeOrdersTask(billingClient, googleOrders, callback));
  }


  /**
   * Creates the BillingClient if it doesn't exist yet.
   */
  public void initBillingClient() {
    // Only the first call builds the client, enabling pending purchases and registering this
    // instance as listener. Later instances reuse it and forward results through the static
    // callback.
    if (billingClient == null) {
      billingClient = BillingClient.newBuilder(context)
          .enablePendingPurchases()
          .setListener(this)
          .build();
    }
  }

  /**
   * 支付结果回调
   */
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    // OK with a non-null list goes to onPurchaseResult along with the recorded pendingOrder, and
    // USER_CANCELED goes to onPurchasesUpdated. Every other case, including OK with a null list,
    // goes to onPurchaseDetailsResult with null product details. With no callback set, the result
    // is only logged, and the cancel trace is skipped.
    int responseCode = billingResult.getResponseCode();
    LLog.d(TAG, "startPayBill finish 支付响应 >>  " + billingResult);

    if (responseCode == BillingResponseCode.OK && purchases != null) {
      if (callback != null) {
        callback.onPurchaseResult(billingResult, purchases, pendingOrder);
      }
    } else if (responseCode == BillingResponseCode.USER_CANCELED) {
      if (callback != null) {
        callback.onPurchasesUpdated(purchases);
        LLog.reportTraceLog("Pay Cancel",
            "startPayBill canceled  支付已经取消:  " + billingResult);
      }
    } else {
      LLog.re(TAG, "startPayBill failed 支付失败:  " + billingResult);
      if (callback != null) {
        callback.onPurchaseDetailsResult(billingResult, purchases, (List<ProductDetails>) null);
        LLog.re("Pay failed",
            "onPurchasesUpdated, errorCode = " + billingResult.getResponseCode());
      }
    }
  }
}
