/*
 * Connects game commands to the Google Play Billing library and to the SDK's order server. invoke
 * maps command names to product queries, gift-card redemption and an unfinished-purchase worker. A
 * purchase first gets an order id from the server (requestLilithOrderId), then opens the Play
 * dialog or confirms delivery with the server (confirmPurchases, deliverPurchases), and only after
 * that consumes the Play purchase through BillingManager. The worker asks Play for unfinished
 * purchases and has the server classify them; orders with an order id are confirmed, while
 * status-0 orders of type value 3 or 4 that lack one stay in pendingOrders until the game sends
 * context through consumePurchased. billingManager, pendingOrders, specialGoods and the consume
 * throttle are static, so every instance shares them, and server replies arrive later in
 * PayResultHandler subclasses that read their context back through getters.
 */
package com.galnotra.sdk.base.strategy.pay.google;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.galnotra.sdk.AbstractJsInvoker;
import com.galnotra.sdk.ActivityResultCallback;
import com.galnotra.sdk.BillingCallback;
import com.galnotra.sdk.BillingManager;
import com.galnotra.sdk.FileRequestSender;
import com.galnotra.sdk.GooglePayUtils;
import com.galnotra.sdk.PayCallbackAdapter;
import com.galnotra.sdk.PayLogReporter;
import com.galnotra.sdk.PayResultHandler;
import com.galnotra.sdk.PurchaseUtils;
import com.galnotra.sdk.UserSession;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.SkuItem;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.common.util.LLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Extends AbstractJsInvoker, so the game reaches this class by command name through invoke, and
 * names it does not handle go on to the base class.
 */
public class GooglePayManager extends AbstractJsInvoker {

    /**
     * Log tag for LLog and PayLogReporter output from this class.
     */
    public final static String TAG = "GooglePayManager";

    /**
     * Shared by every instance. Each call to initBillingClient builds a new manager and replaces
     * this one, and most billing entry points call it first when this is null.
     */
    public static BillingManager billingManager;
    /**
     * Request sender looked up from SDKRuntime handler 23 on first use by each server call.
     * onDestroy clears it, so the next call looks it up again.
     */
    public FileRequestSender payHandler;
    /*
       已购商品（oopp）Map中缓存
     */
    public static Map<String, GoogleOrder> pendingOrders = new ConcurrentHashMap<>();
    /*
        需要特殊处理的商品
     */
    public static Map<String, GoogleOrder> specialGoods = new ConcurrentHashMap<>();

    /*
      定义一些静态变量 用来保护过快 产生 重复消耗问题
     */
    public static long minConsumeIntervalMs = 1000;
    /**
     * Elapsed-realtime value stored on every consumePurchased call, whether or not that call ran.
     * With the 1000 ms interval, calls at 5000 and 5600 ms mean the second is skipped (600 is not
     * over 1000), while a third call at 6700 ms runs (6700 - 5600 = 1100).
     */
    public static long lastConsumeTime = 0;

    /**
     * Creates and connects the shared BillingManager when the invoker is created.
     */
    @Override
    public void onCreate() {
        initBillingClient();
    }

    /**
     * Drops the request sender and destroys the shared BillingManager if there is one.
     */
    @Override
    public void onDestroy() {
        payHandler = null;
        if (billingManager != null)
            billingManager.destroy();
    }

    /**
     * Five names answer null straight away: reConsumePurchased, getUnHandledTransactions,
     * resetWorker, consumePurchased and refreshUnHandledPurchase. queryItems with arguments
     * returns the result of queryItems. Every other name goes to super.invoke, including
     * setGoogleGoodInfo and queryItems without arguments.
     */
    @Override
    public Object invoke(String methodName, Object... args) {
        if ("reConsumePurchased".equals(methodName)) {  //定时检查谷歌支付 未发货订单
            // false restarts the periodic schedule instead of running a single pass.
            this.refreshUnHandledPurchases(false);
            return null;

        } else if ("queryItems".equals(methodName)) {  //商品查询
            // Expects a product type (any object, turned into a string), a String[] of product ids
            // and an ActivityResultCallback. Results come back through the callback, not through
            // the return value.
            if (args != null && args.length > 0) {
                String productType = ((Object) args[0]).toString();
                String[] productIds = (String[]) args[1];
                ActivityResultCallback resultCallback = (ActivityResultCallback) args[2];
                return this.queryItems(productType, productIds, resultCallback);
            }
        } else if ("getUnHandledTransactions".equals(methodName)) {
            return null;

        } else if ("resetWorker".equals(methodName)) {  //立即检查谷歌支付 未发货订单
            // true runs one pass at once on the short-task executor and leaves the periodic
            // schedule as it is.
            this.refreshUnHandledPurchases(true);
            return null;

        } else if ("consumePurchased".equals(methodName)) {  //消耗礼品卡的实现
            // elapsedRealtime is monotonic and keeps counting in deep sleep, so changing the
            // device clock cannot move the throttle window.
            long now = SystemClock.elapsedRealtime();
            if (now - lastConsumeTime > minConsumeIntervalMs) {
                if (args != null && args.length > 0) {
                    String[] productIds = (String[]) args[0];
                    String[] contextExts = (String[]) args[1];
                    // Product ids and context strings are paired by index. Both arrays must be
                    // non-empty and of equal length; if not, the command does nothing.
                    if (productIds != null && contextExts != null && productIds.length > 0
                            && contextExts.length > 0 && productIds.length == contextExts.length) {
                        this.consumeUnHandledGiftCardPurchased(productIds, contextExts);
                    }
                }
            }
            lastConsumeTime = now;
            return null;

        } else if ("refreshUnHandledPurchase".equals(methodName)) {
            return null;

        } else if ("setGoogleGoodInfo".equals(methodName)) {
            // Expects a product id, a Boolean personalized-offer flag and a notify URL.
            // launchPurchaseFlow later copies these onto orders for the same product id.
            if (args != null && args.length > 0) {
                String productIds = (String) args[0];
                boolean isOfferPersonalized = ((Boolean) args[1]).booleanValue();
                String notify_url = (String) args[2];

                LLog.reportTraceLog("setGoogleGoodInfo", ">>> setGoogleGoodInfo start >>> productIds: "
                        + (productIds == null ? "null" : productIds) + "isOfferPersonalized: " + isOfferPersonalized + "notify_url: " + (notify_url == null ? "null" : notify_url));

                GoogleOrder googleOrder = new GoogleOrder();
                googleOrder.setProductId(productIds);
                googleOrder.setOfferPersonalized(isOfferPersonalized);
                googleOrder.setNotifyUrl(notify_url);

                // A later call for the same product id replaces the earlier entry. The id must not
                // be null, because ConcurrentHashMap refuses null keys.
                specialGoods.put(productIds, googleOrder);

                LLog.reportTraceLog("setGoogleGoodInfo", ">>> setGoogleGoodInfo specialGoods >>> size: " + specialGoods.size());
            }
        }
        return super.invoke(methodName, args);
    }

    /**
     * 查询商品信息
     *
     * @param productType
     * @param productIds
     * @param callJsCallback
     */
    private ArrayList<SkuItem> queryItems(String productType, String[] productIds, ActivityResultCallback callJsCallback) {
        // Rebuilds the shared manager if it is missing, because the query below calls it directly.
        if (billingManager == null) {
            initBillingClient();
        }
        PayLogReporter.reportQueryItems(TAG, productType, productIds);
        // With no callback the request is only logged, since the details would have nowhere to go.
        if (callJsCallback != null) {
            // Keyed by product id, so repeated ids collapse: input {"a","b","a"} sends two
            // products to the query. An empty or null id array still sends an empty map.
            Map<String, GoogleOrder> productOrders = new ConcurrentHashMap<>();
            if (productIds != null && productIds.length > 0) {
                for (int i = 0; i < productIds.length; i++) {
                    //构建商品
                    String productId = productIds[i];
                    GoogleOrder googleOrder = new GoogleOrder();
                    googleOrder.setProductId(productIds[i]);
                    googleOrder.setProductType(productType);
                    productOrders.put(productId, googleOrder);
                }
            }
            // Calls handlePurchase with step 2 and no purchase list. This adapter takes the reply
            // through onProductsLoaded or onErrorMessage.
            billingManager.handlePurchase(productType, 2,
                    productOrders, null, new PayCallbackAdapter() {
                        @Override
                        public void onProductsLoaded(int responseCode,
                                                     ArrayList<GoogleOrder> queryOrders,
                                                     List<ProductDetails> productDetails) {
                            // hasOrders only decides whether the size line is logged. The Bundle
                            // below is sent either way.
                            if (GooglePayUtils.hasOrders(queryOrders)) {
                                LLog.reportTraceLog("onQueryProductsDetailSuccess", "  skuItems.size >>> " + queryOrders.size());
                            }
                            //将商品详情回传游戏
                            Bundle data = new Bundle();
                            // The order list goes in unchanged, even if empty or null, so every
                            // details reply reaches the caller as a success with code 0.
                            data.putSerializable("google_orders", queryOrders);
                            try {
                                // Exceptions thrown by the game callback are caught and logged, so
                                // they do not travel back into BillingManager.
                                callJsCallback.onResult(true, 0, data);
                            } catch (Exception e) {
                                LLog.e(TAG, "queryItems:", e);
                            }
                        }

                        @Override
                        public void onErrorMessage(int code, String msg) {
                            LLog.reportErrorLog("onQueryProductDetailFailure", "queryItems \u5546\u54c1\u67e5\u8be2\u3010\u5931\u8d25\u3011" + String.valueOf(productOrders) + ", errorCode >>> " + code + " errorMessage" + msg);
                            LLog.reportThirdErrorLog("pay_google", code + "", "queryItems " + msg);
                            // The failure reply carries the billing error code and an empty
                            // Bundle.
                            Bundle data = new Bundle();
                            try {
                                callJsCallback.onResult(false, code, data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
        // Always null. The product list only reaches the caller through callJsCallback.
        return null;
    }


    /**
     * 消耗未处理的礼品卡，次方法是由游戏SDK主动触发
     *
     * @param productIds
     * @param extras
     */
    private void consumeUnHandledGiftCardPurchased(String[] productIds, String[] extras) {
        LLog.reportTraceLog("consumeUnHandledGiftCardPurchased", "start consumeUnHandledGiftCardPurchased productIds >>> "
                + String.valueOf(Arrays.asList(productIds)) + " contextExt >>> " + String.valueOf(Arrays.asList(extras)));
        // Only product ids already in pendingOrders, placed there by the unfinished-purchase
        // worker, are handled. Ids not in the cache are skipped without a broadcast.
        for (int i = 0; i < productIds.length; i++) {
            String productId = productIds[i];
            final String contextExt = extras[i];
            if (pendingOrders.containsKey(productId)) {
                GoogleOrder tempOrder = pendingOrders.get(productId);
                // Context from the game is written onto the cached order before
                // requestLilithOrderId builds its request parameters from that order.
                tempOrder.setExt(contextExt);
                // Step 3 makes the server reply come back through onOrderUpdated instead of
                // opening the Play purchase dialog.
                requestLilithOrderId(null, 3, tempOrder, null, new PayCallbackAdapter() {
                    @Override
                    public void onOrderUpdated(int purchaseStep, GoogleOrder updatedOrder) {
                        // Only an order that came back with a non-empty order id goes on to
                        // delivery confirmation. Otherwise this product stops here for now and
                        // stays cached.
                        if (updatedOrder != null && !TextUtils.isEmpty(updatedOrder.getLilithOrderId())) {
                            List<GoogleOrder> googleOrders = new ArrayList<>();
                            googleOrders.add(updatedOrder);
                            // Confirms delivery with the server in gift-card mode. The orders the
                            // server returns arrive in onOrdersConsumed.
                            confirmPurchases(googleOrders, new PayCallbackAdapter() {
                                @Override
                                public void onOrdersConsumed(List<GoogleOrder> ackedOrders, int payType) {
                                    if (GooglePayUtils.hasOrders(ackedOrders)) {
                                        for (GoogleOrder tempOrder : ackedOrders) {
                                            String tempProductId = tempOrder.getProductId();
                                            if (!TextUtils.isEmpty(tempProductId)) {
                                                // Status 0 counts as delivered, and so does one
                                                // hard-coded product id whatever its status. Any
                                                // other result is broadcast as a failure with no
                                                // BillingResult.
                                                if (tempOrder.getLilithOrderStatus() == 0 || tempProductId.contentEquals("com.lilithgame.wrapper.t2.rew")) {
                                                    // The cache entry is removed before consuming. A
                                                    // repeated consumePurchased for the same id then
                                                    // finds nothing and cannot confirm the purchase a
                                                    // second time.
                                                    if (getPendingOrders().containsKey(tempProductId)) {
                                                        LLog.reportTraceLog("consumeUnHandledGiftCardPurchased", "ooap\u6d88\u8d39\u6210\u529f \u7f13\u5b58\u5220\u9664 >>> " + tempProductId);
                                                        getPendingOrders().remove(tempProductId);
                                                        LLog.reportTraceLog("consumeUnHandledGiftCardPurchased", "ooap\u6d88\u8d39\u6210\u529f \u7f13\u5b58\u5269\u4f59\u6570\u91cf >>> " + getPendingOrders().size());
                                                        // consumeOrder filters by type value and status
                                                        // again. An order removed from the cache but
                                                        // rejected by that filter gets neither broadcast.
                                                        consumeOrder(tempOrder, new PayCallbackAdapter() {
                                                            @Override
                                                            public void onOrderFailed(GoogleOrder failedOrder, BillingResult billingResult) {
                                                                GooglePayUtils.sendPurchaseFailedBroadcast(failedOrder, billingResult);
                                                            }
                                                            @Override
                                                            public void onOrderConsumed(GoogleOrder consumedOrder, BillingResult billingResult) {
                                                                GooglePayUtils.sendPurchaseSucceededBroadcast(consumedOrder);
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    GooglePayUtils.sendPurchaseFailedBroadcast(tempOrder, null);
                                                }
                                            }
                                        }
                                    }
                                }
                            }, GooglePayUtils.PAY_MODE_GIFT_CARD);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the live, raw-typed pendingOrders map, so any change a caller makes alters the
     * shared cache.
     */
    public static Map getPendingOrders() {
        return pendingOrders;
    }

    /**
     * 初始化BillingClient
     */
    public void initBillingClient() {
        // Always builds a new manager from the application context and replaces the static one.
        // startConnection gets no callbacks.
        billingManager = new BillingManager(SDKRuntime.getInstance().getApplicationContext());
        billingManager.startConnection(null, null);
    }

    /**
     * Null until onCreate or some other caller has run initBillingClient.
     */
    public static BillingManager getBillingManager() {
        return billingManager;
    }


    /**
     * 生成商品订单
     *
     * @param activity
     * @param purchaseStep
     * @param googleOrder
     * @param skuDetails
     * @param subsCallback
     */
    public void requestLilithOrderId(final Activity activity, final int purchaseStep,
                                     final GoogleOrder googleOrder, List<ProductDetails> skuDetails,
                                     BillingCallback subsCallback) {
        // Looks up the request sender on first use. The handler below posts its reply through it.
        if (payHandler == null) {
            payHandler = (FileRequestSender) SDKRuntime.getInstance()
                    .getHandler(23);
        }

        Map<String, String> post = PurchaseUtils.buildOrderParams(googleOrder);
        // The handler keeps the order and expects request code 326. Flow step, callback and
        // product details are filled in after construction and read back in handleResult.
        PayResultHandler handler = new PayResultHandler(googleOrder, post,
                326, googleOrder.getProductType()) {
            @Override
            public void handleResult(int requestCode, boolean success, int errCode, String msg,
                                     GoogleOrder resultOrder, List<GoogleOrder> orders,
                                     Map<String, String> post, Bundle data) {
                if (success && requestCode == 326) {
                    // Step 1 goes straight from the returned order into the Play purchase dialog,
                    // using the saved product details and callback.
                    if (getFlowStep() == 1) {  //是谷歌完整流程的产品  商品
                        launchPurchaseFlow(activity, resultOrder,
                                getProductDetails(), getPayCallback());  //支付流程
                    }
                    // Step 3 hands the updated order back to the caller, as gift-card redemption
                    // expects. Any other step ends at this point on success.
                    if (getFlowStep() == 3) {  //是否礼品卡回传
                        if (getPayCallback() != null) {
                            getPayCallback().onOrderUpdated(getFlowStep(), resultOrder);
                        }
                    }
                } else {
                    // A failure, or a reply with a different request code, goes to the callback's
                    // onErrorMessage. The product id in the log is always the fixed text "null".
                    getPayCallback().onErrorMessage(errCode, msg);
                    String productId = "null";
                    LLog.reportErrorLog("getLilithOrderId", "getProductOrderId failed productId >>: " + productId);
                }
            }
        };

        // These setters must run before requestFileList, because handleResult reads the values
        // back through the getters.
        handler.setFlowStep(purchaseStep);
        handler.setPayCallback(subsCallback);
        handler.setProductDetails(skuDetails);
        payHandler.requestFileList(post, handler);
    }

    /**
     * 调起支付Dialog
     *
     * @param activity
     * @param googleOrder
     * @param productDetails
     * @param callback
     */
    public void launchPurchaseFlow(Activity activity, GoogleOrder googleOrder,
                                   List<ProductDetails> productDetails, BillingCallback callback) {
        if (billingManager == null) {
            initBillingClient();
        }
        try {
            // Overrides from setGoogleGoodInfo are matched by product id. After
            // setGoogleGoodInfo("p1", true, url), buying p1 opens the dialog with offer
            // personalization on and that notify URL, while p2 is left unchanged.
            if (!specialGoods.isEmpty()) {
                LLog.reportTraceLog("launchPurchaseFlow", "launchPurchaseFlow specialGoods \u6709\u7279\u6b8a\u8981\u6c42\u5546\u54c1\u6570\u91cf >>" + specialGoods.size());
                String productId = googleOrder.getProductId();
                if (specialGoods.containsKey(productId)) {
                    GoogleOrder tempGoogleOrder = specialGoods.get(productId);
                    googleOrder.setOfferPersonalized(tempGoogleOrder.isOfferPersonalized());

                    googleOrder.setNotifyUrl(tempGoogleOrder.getNotifyUrl());
                    LLog.reportTraceLog("launchPurchaseFlow", "launchPurchaseFlow special >>" + tempGoogleOrder.isOfferPersonalized() + " >> Notify_url >>" + tempGoogleOrder.getNotifyUrl());
                }
            }
            // The override step sits inside the same try, so an exception from either step becomes
            // the failure reply below.
            billingManager.launchPurchaseFlow(activity, googleOrder, productDetails, callback);
        } catch (Exception e) {
            // If a callback was given, any exception reaches it as a BillingResult with response
            // code -45 and null purchases and details.
            if (callback != null)
                callback.onPurchaseDetailsResult(BillingResult.newBuilder().setResponseCode(-45).build(),
                        null, null);
            LLog.w(TAG, "launchPurchaseFlow:", e);
        }
    }

    /**
     * 消耗商品
     *
     * @param thirdParty
     * @param callback
     */
    public void consumeOrder(GoogleOrder thirdParty, BillingCallback callback) {
        if (billingManager == null) {
            initBillingClient();
        }
        // A null order or an empty product id is ignored, and the callback is never called.
        if (thirdParty != null) {
            String productId = thirdParty.getProductId();
            if (!TextUtils.isEmpty(productId)) {
                // && binds tighter than ||, so this reads: the hard-coded id, OR (type value not 2
                // AND status 0). Type 1 with status 0 is consumed, type 2 with status 0 is
                // skipped, and the hard-coded id is always consumed.
                if (productId.contentEquals("com.lilithgame.wrapper.t2.rew")
                        || thirdParty.getProductTypeValue() != 2
                        && thirdParty.getLilithOrderStatus() == 0) {
                    List<GoogleOrder> googleOrders = new ArrayList<>();
                    googleOrders.add(thirdParty);
                    // Wrapped in a one-element list because BillingManager consumes lists of
                    // orders.
                    billingManager.consumeOrders(googleOrders, callback);
                }
            }
        }
    }

    /**
     * Sends the orders to the server for classification under request code 328. The server's
     * orders are passed to onOrdersSynced with logTag as the first argument. The worker puts the
     * product type in logTag, and consumeInapp and consumeSubs compare it with inapp and subs.
     */
    public void queryPurchasesByType(final String logTag, final List<GoogleOrder> googleOrders,
                                     final List<Purchase> purchases, BillingCallback callback) {
        if (payHandler == null) {
            payHandler = (FileRequestSender) SDKRuntime.getInstance().getHandler(23);
        }
        Map<String, String> post = PurchaseUtils.buildOrdersParams(googleOrders);
        PayResultHandler handler = new PayResultHandler(post,
                328) {
            @Override
            public void handleResult(int requestCode, boolean success, int errCode,
                                     String msg, GoogleOrder resultOrder,
                                     List<GoogleOrder> orders, Map<String, String> post, Bundle data) {
                if (success && requestCode == 328) {
                    PayLogReporter.reportGoogleOrders(TAG, "getLilithPurchasesType " + getLogTag(), orders);
                    // An empty server result ends the flow here without any callback.
                    if (GooglePayUtils.hasOrders(orders)) {
                        getPayCallback().onOrdersSynced(getLogTag(), orders, getPurchases());
                    }
                } else {  //没有进入下一步。
                    LLog.reportTraceLog("getLilithPurchasesType", "getLilithPurchasesType \u83b7\u53d6\u7c7b\u578b\u5f02\u5e38  errCode >>> " + errCode);
                    // On failure the server error code is wrapped in a BillingResult and passed on
                    // with the saved purchases.
                    BillingResult br = BillingResult.newBuilder().setResponseCode(errCode).build();
                    getPayCallback().onPurchaseDetailsResult(br, getPurchases(), getProductDetails());
                }
            }
        };
        // Set before sending, since handleResult reads the tag, purchases and callback back.
        handler.setLogTag(logTag);
        handler.setOrders(googleOrders);
        handler.setPurchases(purchases);
        handler.setPayCallback(callback);
        // The request goes out through requestFileDelete, and the reply arrives in handleResult
        // above.
        payHandler.requestFileDelete(post, handler);
    }


    /**
     * Reports Play purchases to the server for delivery under request code 327. On success the
     * returned order goes to onOrdersConsumed with the given consume type; failures come back
     * through onPurchaseDetailsResult.
     */
    public void deliverPurchases(List<Purchase> purchases, GoogleOrder thirdParty,
                                 BillingCallback callback, int consumeType) {
        // The need-ack log entry is written only when an order is known. The request is sent
        // either way.
        if (thirdParty != null) {
            List<GoogleOrder> googleOrders = new ArrayList<>();
            googleOrders.add(thirdParty);
            PayLogReporter.reportConsumePoint("need_ack_orders", googleOrders);
        }
        if (payHandler == null) {
            payHandler = (FileRequestSender) SDKRuntime.getInstance().getHandler(23);
        }
        Map<String, String> post = PurchaseUtils.buildPurchasesParams(purchases, thirdParty);

        PayResultHandler handler = new PayResultHandler(post,
                327) {
            @Override
            public void handleResult(int requestCode, boolean success, int errCode, String msg,
                                     GoogleOrder resultOrder, List<GoogleOrder> resultOrders,
                                     Map<String, String> post, Bundle data) {
                if (success && requestCode == 327) {
                    List<GoogleOrder> orders = new ArrayList<>();
                    // The single reply order is wrapped in a one-element list to match the
                    // signature of onOrdersConsumed.
                    orders.add(resultOrder);
                    getPayCallback().onOrdersConsumed(orders, getPayMode());  //发货成功才消耗

                    PayLogReporter.reportConsumePoint("acked_orders", orders);

                } else {
                    String errMsg = "sendDoPayPurchases \u53d1\u8d27\u901a\u77e5\u5931\u8d25 failed >>  good is null >>> ";
                    // The log names the order ids only when the reply carried an order.
                    if (resultOrder != null) {
                        errMsg = "sendDoPayPurchases \u53d1\u8d27\u901a\u77e5\u5931\u8d25 failed >>  orderId >>>:" + resultOrder.getLilithOrderId()
                                + " googleId >> " + resultOrder.getGoogleOrderId();
                    }
                    LLog.reportTraceLog("sendDoPayPurchases", errMsg);
                    PayLogReporter.reportPurchaseFailed("ack_order_failed", errCode, msg);
                    BillingResult br = BillingResult.newBuilder().setResponseCode(errCode).build();
                    getPayCallback().onPurchaseDetailsResult(br, getPurchases(), getProductDetails());
                }
            }
        };
        // Set before sending, since handleResult reads purchases, callback and pay mode back.
        handler.setPurchases(purchases);
        handler.setPayCallback(callback);
        handler.setOrder(thirdParty);
        handler.setPayMode(consumeType);
        payHandler.requestFileInfo(post, handler);
    }

    /**
     * Consumes only orders whose product type value is not 2 and whose status is 0. From (type 1,
     * status 0), (type 2, status 0) and (type 1, status 5), only the first reaches BillingManager.
     * If none remain, nothing is called and the callback never fires.
     */
    public void consumeDisposableOrders(List<GoogleOrder> googleOrders, BillingCallback callback) {
        if (billingManager == null) {
            initBillingClient();
        }
        if (GooglePayUtils.hasOrders(googleOrders)) {
            List<GoogleOrder> consumeOrders = new ArrayList<>();
            for (GoogleOrder googleOrder : googleOrders) {
                if (googleOrder.getProductTypeValue() != 2
                        && googleOrder.getLilithOrderStatus() == 0) {
                    consumeOrders.add(googleOrder);
                }
            }
            if (GooglePayUtils.hasOrders(consumeOrders)) {
                billingManager.consumeOrders(consumeOrders, callback);
            }
        } else {
            // A null or empty list is only logged.
            LLog.reportTraceLog("consumeDisposableOrderList", "consumeDisposableOrderList \u9700\u8981 consume order start >> order is null");
        }
    }

    /**
     * 补单 当有成功订单的时候
     */
    public void confirmPurchases(List<GoogleOrder> orders, BillingCallback callback, int payMode) {
        PayLogReporter.reportConsumePoint("need_ack_orders", orders);
        if (payHandler == null) {
            payHandler = (FileRequestSender)
                    SDKRuntime.getInstance().getHandler(23);
        }

        // One request covers the whole list, and the reply under code 327 returns the server's
        // orders together.
        Map<String, String> deliverPostData = PurchaseUtils.buildConfirmParams(orders);

        PayResultHandler handler = new PayResultHandler(deliverPostData,
                327) {
            @Override
            public void handleResult(int requestCode, boolean success, int errCode, String msg, GoogleOrder thirdPartyPurchase,
                                     List<GoogleOrder> thirdPartyPurchases, Map<String, String> postData, Bundle data) {
                if (success && requestCode == 327) {
                    if (GooglePayUtils.hasOrders(thirdPartyPurchases)) {
                        PayLogReporter.reportConsumePoint("acked_orders", thirdPartyPurchases);
                    }
                    // Called on every successful reply, even when the returned list is empty. The
                    // acked log above runs only when the list has orders.
                    getPayCallback().onOrdersConsumed(thirdPartyPurchases, getPayMode());
                } else {
                    LLog.reportTraceLog("sendPurchasesConfirmRequest", "sendPurchasesConfirmRequest \u8865\u5355\u5f02\u5e38  errCode >>> " + errCode);
                    PayLogReporter.reportPurchaseFailed("ack_order_failed", errCode, msg);
                    // A failed confirmation reaches the callback as onPurchaseDetailsResult,
                    // carrying the server error code.
                    BillingResult br = BillingResult.newBuilder().setResponseCode(errCode).build();
                    getPayCallback().onPurchaseDetailsResult(br,
                            getPurchases(), getProductDetails());
                }

            }
        };

        // Set before sending, since handleResult reads callback and pay mode back.
        handler.setPayCallback(callback);
        handler.setOrders(orders);
        handler.setPayMode(payMode);
        payHandler.requestFileInfo(deliverPostData, handler);
    }


    /**
     * 检查并处理未发货的订单
     *
     * @param resend  true 立即执行一次
     *                false 每5分钟轮询一次
     */
    public void refreshUnHandledPurchases(final boolean resend) {
        if (billingManager == null) {
            initBillingClient();
        }
        // Each pass runs a chain of steps: a Play purchase query, server classification, then
        // delivery confirmation and consumption. The adapters below are declared in reverse order
        // of use.
        Runnable worker = new Runnable() {
            @Override
            public void run() {
                // Manager 0 is cast to UserSession. With no user, or an app uid of 0, the pass
                // does nothing.
                User user = ((UserSession) SDKRuntime.getInstance().getManager(0)).getUser();
                if (user != null && user.getAppUid() != 0L) {
                    try {
                        // Final step for in-app orders. Status-0 orders with an order id are
                        // confirmed and then consumed. Status-0 orders without one are cached if
                        // their type value is 3 or 4, to wait for consumePurchased.
                        final PayCallbackAdapter consumeInapp = new PayCallbackAdapter() {
                            @Override
                            public void onOrdersSynced(String payType, List<GoogleOrder> orders, List<Purchase> purchases) {
                                // payType is the product type that queryPurchasesByType carried
                                // through as its log tag.
                                if (payType.contentEquals("inapp")) {
                                    if (GooglePayUtils.hasOrders(orders)) {
                                        List<GoogleOrder> normalItems = new ArrayList<>();

                                        List<String> giftCardItems = new ArrayList<>();
                                        List<String> rewItems = new ArrayList<>();

                                        for (GoogleOrder tempOrder : orders) {
                                            // Orders with any other status are left alone in this
                                            // pass.
                                            if (tempOrder.getLilithOrderStatus() == 0) {
                                                if (!TextUtils.isEmpty(tempOrder.getLilithOrderId())) {  //普通的消耗类商品
                                                    normalItems.add(tempOrder);
                                                    continue;
                                                }

                                                int productTypeVal = tempOrder.getProductTypeValue();
                                                String productId = tempOrder.getProductId();

                                                //ooap商品
                                                if (productTypeVal == 3) {
                                                    giftCardItems.add(productId);
                                                    // The first cached order for a product id is kept,
                                                    // and later passes do not replace it.
                                                    if (!getPendingOrders().containsKey(productId)) {
                                                        getPendingOrders().put(productId, tempOrder);
                                                    }
                                                    LLog.reportTraceLog("onPurchasesTypeConfirmSuccess", "giftProductIds >>> " + productId);
                                                }
                                                if (productTypeVal == 4) {
                                                    rewItems.add(productId);
                                                    if (!getPendingOrders().containsKey(productId)) {
                                                        getPendingOrders().put(productId, tempOrder);
                                                    }
                                                    LLog.reportTraceLog("onPurchasesTypeConfirmSuccess", "rewProductIds >>> " + rewItems);
                                                }
                                            }
                                        }

                                        // The count also includes entries cached by earlier passes
                                        // that the game has not consumed yet.
                                        if (!getPendingOrders().isEmpty()) {
                                            LLog.reportTraceLog("onPurchasesTypeConfirmSuccess", "onPurchasesTypeConfirmSuccess \u7f13\u5b58ooap\u5546\u54c1 \u6570\u91cf >>> " + getPendingOrders().size());
                                            PayLogReporter.reportOoapCache("onPurchasesTypeConfirmSuccess", getPendingOrders());
                                        }

                                        if (!normalItems.isEmpty()) {
                                            confirmPurchases(normalItems, new PayCallbackAdapter() {
                                                @Override
                                                public void onOrdersConsumed(List<GoogleOrder> orders, int consumeType) {
                                                    LLog.d(TAG, "refreshUnHandledPurchase \u6709\u8ba2\u5355\u53f7\u7684\u5546\u54c1\u5df2\u7ecf\u6210\u529f\u6d88\u8d39\u4e86  >> " + orders + "==type==" + consumeType);
                                                    // consumeDisposableOrders filters again, so only
                                                    // orders that are not type 2 and have status 0 are
                                                    // consumed.
                                                    consumeDisposableOrders(orders, null);
                                                }
                                            }, GooglePayUtils.PAY_MODE_REFRESH);
                                        }
                                        // Sent whenever the server returned orders, even if both
                                        // id lists are empty.
                                        GooglePayUtils.sendOOAPBroadcast(giftCardItems, rewItems);  //发送广播 是否能对OOAP商品操作
                                    }
                                }
                            }
                        };

                        // Final step for subscriptions. Status-0 orders with an order id are
                        // confirmed, but nothing here consumes them.
                        final PayCallbackAdapter consumeSubs = new PayCallbackAdapter() {
                            @Override
                            public void onOrdersSynced(String payType, List<GoogleOrder> orders, List<Purchase> purchases) {
                                if (payType.contentEquals("subs")) {
                                    if (GooglePayUtils.hasOrders(orders)) {
                                        List<GoogleOrder> normalItems = new ArrayList<>();
                                        for (GoogleOrder order : orders) {
                                            if (order.getLilithOrderStatus() == 0) {
                                                if (!TextUtils.isEmpty(order.getLilithOrderId())) {
                                                    normalItems.add(order);
                                                    LLog.reportTraceLog("onPurchasesTypeConfirmSuccess", "onPurchasesTypeConfirmSuccess \u8ba2\u9605\u5546\u54c1\u5237\u65b0\u5b8c\u6bd5\uff0c\u76f4\u63a5\u53d1\u8d27\u5546\u54c1 >>> " + order.getLilithOrderId());
                                                }
                                            }
                                        }
                                        if (!normalItems.isEmpty()) {
                                            confirmPurchases(normalItems, new PayCallbackAdapter() {
                                                @Override
                                                public void onOrdersConsumed(List<GoogleOrder> orders, int consumeType) {
                                                    LLog.d(TAG, "refreshUnHandledPurchase \u6709\u8ba2\u5355\u53f7\u7684\u8ba2\u9605 \u5546\u54c1\u5df2\u7ecf\u6210\u529f\u53d1\u8d27\u4e86  >> " + orders + "==type==" + consumeType);
                                                }
                                            }, GooglePayUtils.PAY_MODE_REFRESH);
                                        }
                                    }
                                }
                            }
                        };

                        // Hands unfinished in-app orders from BillingManager to server
                        // classification. Nothing happens when the list is empty.
                        final PayCallbackAdapter checkInapp = new PayCallbackAdapter() {
                            @Override
                            public void onOrdersQueried(String productType, ArrayList<GoogleOrder> queryOrders, List<Purchase> purchases) {
                                if (GooglePayUtils.hasOrders(queryOrders)) {
                                    queryPurchasesByType(productType, queryOrders, null, consumeInapp);
                                }
                            }
                        };

                        // Does the same for subscription orders, ending in consumeSubs.
                        final PayCallbackAdapter checkSubs = new PayCallbackAdapter() {
                            @Override
                            public void onOrdersQueried(String productType, ArrayList<GoogleOrder> queryOrders, List<Purchase> purchases) {
                                if (GooglePayUtils.hasOrders(queryOrders)) {
                                    queryPurchasesByType(productType, queryOrders, null, consumeSubs);
                                }
                            }
                        };

                        //查Google侧未发货的商品
                        getBillingManager().queryProducts(new PayCallbackAdapter() {
                            @Override
                            public void onPurchasesRestored(int responseCode,
                                                            List<Purchase> inappPurchases,
                                                            List<Purchase> subsPurchased) {
                                // 0 is the billing library's OK response code. Any other code ends
                                // the pass silently.
                                if (responseCode == 0) {
                                    LLog.d("refreshUnHandledPurchase", "queryAllUnFinishedPurchases >> success "
                                            + ">> \u666e\u901a\u5546\u54c1\u672a\u53d1\u8d27 >> size = " + inappPurchases.size()
                                            + " \u8ba2\u9605\u5546\u54c1\u672a\u53d1\u8d27 >> size = " + subsPurchased.size());

                                    if (GooglePayUtils.hasPurchases(inappPurchases)) {
                                        Map<String, GoogleOrder> orderMap = new ConcurrentHashMap<>();
                                        ArrayList<Purchase> purchasesList = new ArrayList<>();
                                        List<GoogleOrder> thirdPartyPurchases = new ArrayList<>();
                                        // classifyPurchases splits the purchases. Orders it puts
                                        // in thirdPartyPurchases are confirmed directly; the rest
                                        // go into orderMap and purchasesList for BillingManager.
                                        // This branch passes 1 and the subscription branch passes
                                        // 2.
                                        GooglePayUtils.classifyPurchases(inappPurchases, thirdPartyPurchases, orderMap, purchasesList, 1);
                                        if (!thirdPartyPurchases.isEmpty()) { //消耗类的同步发货
                                            //补单
                                            confirmPurchases(thirdPartyPurchases, new PayCallbackAdapter() {
                                                @Override
                                                public void onOrdersConsumed(List<GoogleOrder> orders, int consumeType) {
                                                    // Consumable purchases are consumed once the server
                                                    // confirms delivery.
                                                    consumeDisposableOrders(orders, null);
                                                }
                                            }, GooglePayUtils.PAY_MODE_REFRESH);
                                        }
                                        if (!orderMap.isEmpty()) {
                                            // Step 3 with the remaining purchases. The reply comes
                                            // to checkInapp, which forwards them to
                                            // queryPurchasesByType.
                                            getBillingManager().handlePurchase("inapp",
                                                    3,
                                                    orderMap, purchasesList, checkInapp);
                                        }
                                    }
                                    //subs
                                    if (GooglePayUtils.hasPurchases(subsPurchased)) {
                                        // Logs the unfinished subscription purchases before they
                                        // are handled.
                                        PayLogReporter.reportResubFailedPurchases(PayLogReporter.resubFailedOrder, "refreshUnHandledPurchase subs", subsPurchased);
                                        Map<String, GoogleOrder> orderMap = new ConcurrentHashMap<>();
                                        ArrayList<Purchase> purchasesList = new ArrayList<>();
                                        List<GoogleOrder> thirdPartyPurchases = new ArrayList<>();
                                        GooglePayUtils.classifyPurchases(subsPurchased, thirdPartyPurchases, orderMap, purchasesList, 2);
                                        if (!thirdPartyPurchases.isEmpty()) {

                                            // Subscription confirmation only logs, and no consume
                                            // call follows.
                                            confirmPurchases(thirdPartyPurchases, new PayCallbackAdapter() {
                                                @Override
                                                public void onOrdersConsumed(List<GoogleOrder> orders, int consumeType) {
                                                    LLog.d(TAG, "refreshUnHandledPurchase \u6709\u8ba2\u5355\u53f7\u7684\u8ba2\u9605 \u5546\u54c1\u5df2\u7ecf\u6210\u529f\u53d1\u8d27\u4e86  >> " + orders + "==type==" + consumeType);
                                                }
                                            }, GooglePayUtils.PAY_MODE_REFRESH);
                                        }
                                        if (!orderMap.isEmpty()) {
                                            getBillingManager().handlePurchase("subs",
                                                    3,
                                                    orderMap, purchasesList, checkSubs);
                                        }
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Exceptions thrown while a pass starts are logged and swallowed, so the
                        // worker returns normally.
                        LLog.e(TAG, "running refresh is failed");
                        LLog.e(TAG, e.getStackTrace().toString());
                    }
                }
            }
        };

        // true: one immediate run on the short-task executor.
        if (resend) {
            SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(worker);
        } else {
            // false: the current schedule is cancelled first, so repeated calls replace it instead
            // of adding another. A new schedule then starts with delay 0 and period 5 in minutes.
            SDKRuntime.getInstance().getThreadManager().cancelScheduleExecutorService();
            SDKRuntime.getInstance().getThreadManager().getScheduleExecutor(
                    worker, 0, 5, TimeUnit.MINUTES);
        }
    }

    /**
     * 按商品类型处理单个订单
     */
    public void consumeProduct(final GoogleOrder thirdPartyPurchase, final BillingCallback callback) {
        if (billingManager == null) {
            initBillingClient();
        }
        // Wraps the single order in a map keyed by its product id and runs handlePurchase at step
        // 1 with the order's own product type. The order must not be null.
        Map<String, GoogleOrder> orders = new ConcurrentHashMap<>();
        orders.put(thirdPartyPurchase.getProductId(), thirdPartyPurchase);
        billingManager.handlePurchase(thirdPartyPurchase.getProductType(),
                1,
                orders, null, callback);
    }
}
