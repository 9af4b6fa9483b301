/*
 * Asks Google Play Billing for product details of the products named in orders. The result is
 * routed to one BillingCallback method chosen by queryType. run builds one query product per map
 * entry and sends it asynchronously. The response listener reads this task's fields when it fires,
 * so setters called after run can change the outcome. A response that is OK and non-empty fills
 * GoogleOrder objects and is reported; any other response goes to onErrorMessage. Exceptions
 * thrown while sending are swallowed.
 */
package com.galnotra.sdk;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.common.util.LLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 查询商品详情的任务
 */
public class QuerySkuDetailTask extends BillingTask {
    public static final String TAG = "QuerySkuDetailTask";

    /**
     * Keys are product ids and values give each product's type. A null or empty map sends a query
     * with no products.
     */
    public Map<String, GoogleOrder> orders;

    /**
     * Used only when queryType is 3, where it is handed unchanged to onOrdersQueried.
     */
    public List<Purchase> purchases;

    /**
     * Picks the callback run() fires: 1 calls onOrderProducts, 2 calls onProductsLoaded, 3
     * calls onOrdersQueried. Any other value fires no callback on success.
     */
    public int queryType; //1 = 购买商品发起的查询 2 = 主动发起的查询 3 = 补单发起的查询
    /**
     * Passed through to fillOrderDetails, the success report and onOrdersQueried.
     */
    public String orderTag;

    public QuerySkuDetailTask(BillingClient billingClient, String orderTag, int queryType,
                              Map<String, GoogleOrder> orders,
                              List<Purchase> purchases, BillingCallback billingCallback) {
        super(billingClient, billingCallback);
        this.orderTag = orderTag;
        this.queryType = queryType;
        this.orders = orders;
        this.purchases = purchases;
    }

    /**
     * These setters take effect even after run, as long as the response has not yet arrived.
     */
    public void setQueryType(int queryType) {
        this.queryType = queryType;
    }

    @Override
    public void setCallback(BillingCallback callback) {
        this.callback = callback;
    }

    public void setOrderTag(String orderTag) {
        this.orderTag = orderTag;
    }

    public void setPurchases(List<Purchase> purchases) {
        this.purchases = purchases;
    }

    public void setOrders(Map<String, GoogleOrder> orders) {
        this.orders = orders;
    }

    /**
     * 获取当前回调
     *
     * @return BillingCallback
     */
    @Override
    public BillingCallback getCallback() {
        return callback;
    }

    public int getQueryType() {
        return this.queryType;
    }

    public List<Purchase> getPurchases() {
        return this.purchases;
    }

    public Map<String, GoogleOrder> getOrders() {
        return this.orders;
    }

    public String getOrderTag() {
        return this.orderTag;
    }

    @Override
    public void run() {
        try {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            if (orders != null && !orders.isEmpty()) {
                Set<Map.Entry<String, GoogleOrder>> sets = orders.entrySet();
                // Example: {"gem_100": order of type inapp} gives one query product, gem_100 of
                // type inapp.
                for (Map.Entry<String, GoogleOrder> entry : sets) {
                    String key = entry.getKey();
                    GoogleOrder value = entry.getValue();
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(key)
                            .setProductType(value.getProductType())
                            .build());
                }

            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            // With no client nothing is sent and no callback fires.
            if (billingClient != null) {
                billingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        (billingResult, productDetailsList) -> {
                            // An OK code with a null or empty list still goes to the error branch.
                            if (billingResult.getResponseCode() ==
                                    BillingClient.BillingResponseCode.OK
                                    && productDetailsList != null && !productDetailsList.isEmpty()) {
                                for (ProductDetails skuDetails :
                                        productDetailsList) {
                                    LLog.d(
                                            TAG,
                                            "querySkuDetailAsync -- 异步查询商品详情成功 >>>" +
                                                    " [skuDetails:" +
                                                    skuDetails
                                                            .toString() + "]");
                                }
                                if (callback != null) {
                                    // This local list shadows the orders field. this.orders is the
                                    // input map; orders collects the filled results.
                                    ArrayList<GoogleOrder> orders =
                                            new ArrayList<>();
                                    if (!productDetailsList.isEmpty()) {
                                        for (ProductDetails skuDetails : productDetailsList) {
                                            String sku = skuDetails.getProductId();
                                            String productType = skuDetails.getProductType();
                                            // Returned ids that are not in the map are skipped. A
                                            // key mapped to null is only logged.
                                            if (this.orders != null && this.orders.containsKey(sku)) {
                                                GoogleOrder order = this.orders.get(sku);
                                                if (order != null) {
                                                    GooglePayUtils.fillOrderDetails(orderTag, queryType,
                                                            sku, productType, order, skuDetails, orders);
                                                } else {
                                                    LLog.e(TAG, "querySkuDetailAsync -- >>> 商" +
                                                            "品没有检测到，商品失效 ");
                                                }
                                            }
                                        }
                                        // The report is sent before the callback, so it is logged
                                        // even if the callback throws.
                                        PayLogReporter.reportQuerySkuDetailSuccess(TAG, queryType, orderTag,
                                                billingResult, productDetailsList, orders);
                                        if (queryType == 1) {
                                            LLog.reportTraceLog(TAG, "1 = 购买商品发起的查询");
                                            // Only the first filled order is passed on, or null
                                            // when none matched.
                                            callback.onOrderProducts(!orders.isEmpty() ? orders.get(0) : null, productDetailsList);
                                        }
                                        if (queryType == 2) {
                                            LLog.reportTraceLog(TAG, "2 = 主动发起的查询");
                                            callback.onProductsLoaded(queryType, orders, productDetailsList);
                                        }
                                        if (queryType == 3) {
                                            LLog.reportTraceLog(TAG, "3 = 补单发起的查询");
                                            callback.onOrdersQueried(orderTag, orders, purchases);
                                        }
                                    }
                                }

                            } else {
                                LLog.reportTraceLog(TAG, "BillingResult not ok " + billingResult.toString());
                                // Reads the callback field once for the null check and the call.
                                BillingCallback callback =
                                        this.callback;
                                if (callback != null) {
                                    // GooglePayUtils turns the billing response code into a
                                    // resource id; the library's debug text goes along with it.
                                    callback.onErrorMessage(
                                            GooglePayUtils.getBillingErrorResId(billingResult.getResponseCode()),
                                            billingResult.getDebugMessage());
                                }
                            }
                        });
            }

        } catch (Exception e) {
        }


    }

}
