/*
 * Builds payment trace logs for the billing flow: purchase failures, product queries, purchase
 * requests, and consumed, acknowledged or resubscribed orders. Each public method posts a Runnable
 * to the SDK's short-task executor, so string building and LLog calls run off the caller's thread.
 * Any exception inside a task is caught and only logged. No method returns a result, so callers
 * cannot tell whether a report went out. Two reports have no ordering between them beyond what
 * that executor gives. The string constants are event names that callers pass as eventName, and
 * two of them change behaviour here.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.common.util.LLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PayLogReporter {

    /**
     * Event names for LLog.reportAccountTraceLog. Callers pass them in as eventName.
     */
    public static final String consumedPurchases = "consumed_purchases";

    /**
     * When reportConsumePoint receives this name, it splits orders into success and failed lists
     * instead of sending one orders list.
     */
    public static final String ackedOrders = "acked_orders";
    public static final String needAckOrders = "need_ack_orders";
    public static final String retryAckOrders = "retry_ack_orders";

    public static final String ackOrderFailed = "ack_order_failed";

    //重新订阅失败的订单
    public static final String resubFailedOrder = "resub_failed_order";


    /**
     * 将HashMap里边的数据转成json格式
     */
    public static String mapToJson(HashMap<String, String> map) {
        // Builds a flat JSON object with every value quoted as a string. For example, {a=1, b=x}
        // gives {"a":"1","b":"x"}. Entry order follows HashMap iteration, not insertion order.
        // Keys and values are quoted and escaped as JSON strings.
        StringBuilder sb = new StringBuilder("{");
        if(null != map){
            Set<Map.Entry<String, String>> entrySet = map.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                sb.append(new JsonPrimitive(String.valueOf(entry.getKey()))).append(":")
                        .append(new JsonPrimitive(String.valueOf(entry.getValue()))).append(",");
            }
            //去掉最后一个","，换成"}"
            int lastComma = sb.lastIndexOf(",");
            // An empty map leaves no comma, so lastIndexOf returns -1 and only the closing brace
            // is added, giving "{}". The trailing separator is always the last character, so the
            // replace removes just that comma. Commas inside quoted values sit earlier in the
            // buffer and are kept.
            if (lastComma >= 0) {
                sb.replace(lastComma, sb.length(), "");
            }
            sb.append("}");
        }
        return sb.toString();
    }

    //支付失败日志上报
    public static void reportPurchaseFailed(final String eventName, final int errcode, final String message) {

        // Runs on the short-task executor, so the caller returns at once and the report is sent
        // later on another thread.
        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null or empty message sends nothing. The error code is sent as its decimal
                    // string, e.g. 7 becomes "7".
                    if (!TextUtils.isEmpty(message)) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("error_info", message);
                        map.put("error_code", String.valueOf(errcode));
                        LLog.reportAccountTraceLog
                                (eventName, "error", "Payment", map);
                    }

                } catch (Exception e) {
                    LLog.e("purchaseFailedPoint", e.toString());
                }
            }
        });

    }


    //查询商品日志上报成功
    public static void reportQuerySkuDetailSuccess(final String tag, final int from, final String skuType
            , final BillingResult billingResult, final List<ProductDetails> productDetailsList
            , final ArrayList<GoogleOrder> googleOrderArrayList) {

        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // Builds text such as "skuType=inapp from=2 billingResult=0 detail size=3
                    // google order find=null". An empty skuType prints as "null".
                    StringBuffer sb = new StringBuffer();
                    sb.append("skuType=");
                    sb.append(TextUtils.isEmpty(skuType) ? "null" : skuType);

                    sb.append(" from=");
                    sb.append(from);

                    if (null != billingResult) {
                        sb.append(" billingResult=");
                        sb.append(billingResult.getResponseCode());

                    }

                    //打点日志 == SkuDetail详细点
                    if (null != productDetailsList && !productDetailsList.isEmpty()) {

                        sb.append(" detail size=");
                        sb.append(productDetailsList.size());
                    } else {
                        sb.append(" productDetailsList=");
                        sb.append("null");
                    }

                    if (null != googleOrderArrayList && !googleOrderArrayList.isEmpty()) {


                        sb.append(" google order find size=");
                        sb.append(googleOrderArrayList.size());
                    } else {
                        sb.append(" google order find=");
                        sb.append("null");
                    }

                    LLog.reportTraceLog("reportQuerySkuDetailAsyncFinish",
                            "bill_manager_query_sku_detail_async_success"
                                    + sb.toString());

                } catch (Exception e) {
                    LLog.re("reportQuerySkuDetailAsyncFailed", "bill_manager_query_sku_detail_async_success fail", e);
                }
            }
        });
    }


    //查询商品日志上报
    public static void reportQuerySkuDetailStart(final String tag, final int from, final String skuType, final Map<String, GoogleOrder> googleOrderMap, final List<Purchase> purchasesList) {

        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuffer sb = new StringBuffer();
                    sb.append("skuType=");
                    sb.append(TextUtils.isEmpty(skuType) ? "null" : skuType);

                    sb.append(" from=");
                    sb.append(from);
                    // Adds the count and then every key in map iteration order, e.g. " query order
                    // count=2 productId=a productId=b". The GoogleOrder values are not logged.
                    if (null != googleOrderMap && !googleOrderMap.isEmpty()) {
                        sb.append(" query order count=");
                        sb.append(googleOrderMap.size());
                        for (Map.Entry<String, GoogleOrder> stringGoogleOrderEntry : googleOrderMap.entrySet()) {
                            final String queryProductId = stringGoogleOrderEntry.getKey();
                            sb.append(" productId=");
                            sb.append(TextUtils.isEmpty(queryProductId) ? "null" : queryProductId);

                        }
                    } else {
                        sb.append(" googleOrderMap=");
                        sb.append("null");
                    }

                    // Only the size of the purchase list is logged, not its contents.
                    if (null != purchasesList && !purchasesList.isEmpty()) {
                        sb.append(" purchasesList=");
                        sb.append(purchasesList.size());
                    } else {
                        sb.append(" purchasesList=");
                        sb.append("null");
                    }

                    LLog.reportTraceLog(tag,
                            "billmanager_query_sku_detail_async_start >> "
                                    + sb.toString());

                } catch (Exception e) {
                    LLog.re(tag, "billmanager_query_sku_detail_async fail", e);
                }
            }
        });
    }


    //---------------------------------------订阅商品---------------------------

    //订阅商品失败上报
    public static void reportSubPurchaseFailed(final String eventName, final Purchase purchase) {

        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null purchase sends nothing. Otherwise one order is reported at "error"
                    // level, with ids from GooglePayUtils.toIdJson.
                    if (null != purchase) {

                        HashMap<String, String> map = new HashMap<>();
                        map.put("count", "1");
                        map.put("orders", GooglePayUtils.toIdJson(purchase).toString());
                        LLog.reportAccountTraceLog
                                (eventName, "error", "Payment", map);
                    }

                } catch (Exception e) {
                    LLog.e("subPurchaseFailedPoint", e.toString());
                }
            }
        });


    }


    //支付点
    public static void reportPayPoint(final String eventName, final String purchasesInfo, final String infoMsg) {

        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {

                try {

                    List<String> topicList = new ArrayList<String>();

                    HashMap<String, String> map = new HashMap<>();

                    final Context applicationContext = SDKRuntime.getInstance().getApplicationContext();
                    final String appId = SDKRuntime.getInstance().getConfigParmsInfo().getAppId();
                    // Manager index 0 is cast to UserSession. A different type there throws
                    // ClassCastException, which the catch below only logs.
                    final UserSession userManager = (UserSession) SDKRuntime.getInstance().getManager(0);
                    final User userInfo = userManager.getUser();
                    // openId stays empty when no user is signed in. Otherwise it is
                    // "<appUid>-<appId>", e.g. uid 123 and app 45 give "123-45".
                    String openId = "";
                    if (null != userInfo) {
                        openId = userInfo.getAppUid() + "-" + appId;
                    }

                    map.put("eventName", eventName);
                    map.put("openId", openId);
                    map.put("purchasesInfo", purchasesInfo);
                    map.put("infoMsg", infoMsg);

                    // Through mapToJson, a null purchasesInfo or infoMsg becomes the string "null"
                    // in the JSON. Field order follows HashMap iteration.
                    LLog.reportTraceLog(eventName, mapToJson(map));

                } catch (Exception e) {
                    LLog.e("reportPayPoint", e.toString());
                }

            }
        });

    }

    //支付点
    public static void reportGoogleOrders(final String tag, final String str, final List<GoogleOrder> googleOrderList) {

        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {

                try {

                    // Sends two traces: first the order count, then all orders in one string. Each
                    // order is written as four labeled fields (app id, order id, product type,
                    // Google order id) run together and followed by "----".
                    if (GooglePayUtils.hasOrders(googleOrderList)) {
                        LLog.reportTraceLog(tag, str + " >> 数量 >> " + googleOrderList.size());

                        StringBuilder reportOrderLogBuilder = new StringBuilder();

                        for (final GoogleOrder googleOrder : googleOrderList) {

                            final String appId = googleOrder.getAppId();
                            final String lilithOrderId = googleOrder.getLilithOrderId();
                            final String productType = googleOrder.getProductType();
                            final String googleOrderKey = googleOrder.getGoogleOrderId();

                            reportOrderLogBuilder.append("appId=").append(appId).append("lilithOrderId=")
                                    .append(lilithOrderId).append("productType=").append(productType)
                                    .append("googleOrderId=").append(googleOrderKey).append("----");

                        }

                        LLog.reportTraceLog(tag, str + reportOrderLogBuilder.toString());

                    }

                } catch (Exception e) {
                    LLog.e("reportGoogleOrder", e.toString());
                }

            }
        });

    }

    public static void reportConsumeOrder(final String tag, final String str,
                                          final List<GoogleOrder> googleOrderList,
                                          final String consumePurchaseToken) {

        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {

                try {

                    // With no token there is nothing to match, so only a local debug line is
                    // written and no trace is sent.
                    if (TextUtils.isEmpty(consumePurchaseToken)) {

                        LLog.d(tag, "ConsumeDisposableTask inApp商品 >>> consumeAsync 失败 >> token is null ");

                    } else {

                        if (GooglePayUtils.hasOrders(googleOrderList)) {

                            StringBuilder reportOrderLogBuilder = new StringBuilder();

                            for (final GoogleOrder googleOrder : googleOrderList) {
                                final String orderToken = googleOrder.getPurchaseToken();
                                // Reports only the first order whose token has the same characters
                                // as the consumed token. The break stops the scan there, and if
                                // nothing matches, nothing is sent.
                                if (!TextUtils.isEmpty(orderToken) && orderToken.contentEquals(consumePurchaseToken)) {

                                    final String productId = googleOrder.getProductId();
                                    final String appId = googleOrder.getAppId();
                                    final String accountId = googleOrder.getAccountId();

                                    final String lilithOrderId = googleOrder.getLilithOrderId();
                                    final String googleOrderKey = googleOrder.getGoogleOrderId();
                                    final String productType = googleOrder.getProductType();

                                    reportOrderLogBuilder.append(" productId=").append(productId)
                                            .append(" appId=").append(appId)
                                            .append(" accountId=").append(accountId)
                                            .append(" lilithOrderId=").append(lilithOrderId)
                                            .append(" googleOrderId=").append(googleOrderKey)
                                            .append(" productType=").append(productType);

                                    LLog.reportTraceLog(tag, str + reportOrderLogBuilder.toString());

                                    break;
                                }

                            }

                        }
                    }

                } catch (Exception e) {
                    LLog.e("reportGoogleOrder", e.toString());
                }

            }
        });

    }


    //支付请求
    public static void reportPurchaseRequest(final String tag, final String skuType, final boolean showSuccess,
                                             final int mCmd, final int from,
                                             final int payType, final String response) {

        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuffer sb = new StringBuffer();
                    sb.append("skuType=");
                    sb.append(TextUtils.isEmpty(skuType) ? "null" : skuType);

                    sb.append(" from=");
                    sb.append(from);

                    sb.append(" payType=");
                    sb.append(payType);

                    sb.append(" mCmd=");
                    sb.append(mCmd);

                    sb.append(" response=");
                    sb.append(TextUtils.isEmpty(response) ? "null" : response);
                    // showSuccess picks the trace channel: success goes to reportTraceLog and
                    // failure to LLog.re. Example text: "pay_request_success >> skuType=inapp
                    // from=1 payType=2 mCmd=3 response=null".
                    if (showSuccess) {
                        LLog.reportTraceLog(tag, "pay_request_success >> " + sb.toString());
                    } else {
                        LLog.re(tag, "pay_request_failed >> " + sb.toString());
                    }

                } catch (Exception e) {
                    LLog.re(tag, "pay_request thread fail", e);
                }

            }
        });

    }


    //查询商品
    public static void reportQueryItems(final String tag, final String skuType, final String[] productIds) {

        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuffer beginSb = new StringBuffer();
                    beginSb.append("skuType=");
                    beginSb.append(TextUtils.isEmpty(skuType) ? "null" : skuType);

                    beginSb.append(" productIds=");
                    // With the Object cast, the ternary yields either the list, printed as "[a,
                    // b]", or the literal "null" when there is no array.
                    beginSb.append(null != productIds ? (Object) Arrays.asList(productIds) : "null");
                    LLog.reportTraceLog(tag, "queryItems start >> " + beginSb.toString());

                } catch (Exception e) {
                    LLog.re(tag, "google_pay_manager_query_items_v5 fail", e);
                }
            }
        });


    }


    //消耗掉了
    public static void reportConsumePoint(final String eventName, final List<GoogleOrder> purchases) {

        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {

                try {

                    if (GooglePayUtils.hasOrders(purchases)) {
                        HashMap<String, String> map = new HashMap<>();
                        final int size = purchases.size();
                        map.put("count", String.valueOf(size));

                        // A null eventName throws here, and the catch below only logs it. For
                        // acked_orders, an order status of 0 counts as success. For example, three
                        // orders with statuses 0, 0 and 5 give count=3, success_count=2 and one
                        // entry in failed_orders.
                        if (eventName.contentEquals(ackedOrders)) {
                            JsonArray successOrdersArray = new JsonArray();
                            JsonArray failedOrdersArray = new JsonArray();
                            int successCount = 0;
                            for (GoogleOrder googleOrder : purchases) {
                                JsonObject jsonObject = GooglePayUtils.toIdJson(googleOrder);
                                if (googleOrder.getLilithOrderStatus() == 0) {
                                    successCount++;
                                    successOrdersArray.add(jsonObject);
                                } else {
                                    failedOrdersArray.add(jsonObject);
                                }
                            }
                            map.put("success_count", String.valueOf(successCount));
                            map.put("success_orders", successOrdersArray.toString());
                            map.put("failed_orders", failedOrdersArray.toString());
                        } else {
                            // Any other event name sends every order in a single orders field,
                            // built by GooglePayUtils.ordersToIdJson.
                            map.put("orders", GooglePayUtils.ordersToIdJson(purchases));
                        }
                        LLog.d("AliLogTrackInteriorManager reportPurchasePoint >> ", map.toString());
                        LLog.reportAccountTraceLog
                                (eventName, "info", "Payment", map);
                    }

                } catch (Exception e) {
                    LLog.e("reportConsumePoint", e.toString());
                }
            }
        });

    }


    public static void reportGoogleOrderPoint(final String eventName, final List<GoogleOrder> purchases, final String upPurchaseToken) {

        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {

                try {

                    if (GooglePayUtils.hasOrders(purchases)) {
                        // Unlike reportConsumeOrder, this loop does not stop at the first hit.
                        // Every order whose token matches sends its own "info" event with count=1.
                        // An empty upPurchaseToken matches nothing.
                        for (GoogleOrder purchase : purchases) {
                            final String purchaseToken = purchase.getPurchaseToken();
                            if (!TextUtils.isEmpty(purchaseToken) && !TextUtils.isEmpty(upPurchaseToken)) {
                                if (purchaseToken.contentEquals(upPurchaseToken)) {
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("count", "1");
                                    map.put("orders", GooglePayUtils.toIdJson(purchase).toString());
                                    LLog.d("AliLogTrackInteriorManager 补单 reportGoogleOrderPoint >> ", map.toString());
                                    LLog.reportAccountTraceLog
                                            (eventName, "info", "Payment", map);
                                }
                            }
                        }

                    }

                } catch (Exception e) {
                    LLog.e("reportGoogleOrderPoint", e.toString());
                }

            }
        });


    }


    //OOAP
    public static void reportOoapCache(final String tag, final Map<String, GoogleOrder> gpOrderMap) {

        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    if (null != gpOrderMap && !gpOrderMap.isEmpty()) {
                        StringBuffer s = new StringBuffer();
                        s.append(" ooap cache size=");
                        s.append(gpOrderMap.size());

                        // The buffer is shared across iterations and one trace is sent per entry,
                        // so each trace repeats the earlier entries. With entries a and b, the
                        // first trace holds size=2 and a, and the second holds size=2, a and b.
                        for (Map.Entry<String, GoogleOrder> stringSkuDetailsEntry : gpOrderMap.entrySet()) {
                            s.append(" productId= ");
                            final String productId = stringSkuDetailsEntry.getKey();
                            s.append(TextUtils.isEmpty(productId) ? "null" : productId);
                            GoogleOrder googleOrder = stringSkuDetailsEntry.getValue();
                            if (null != googleOrder) {
                                s.append(" 缓存的ooap商品 order= ");
                                // The order is appended through its string form.
                                s.append(null == googleOrder ? "null" : googleOrder);
                            }

                            LLog.reportTraceLog(tag, "reportOOAPCache start >> " + s.toString());
                        }

                    }


                } catch (Exception e) {
                    LLog.re(tag, "reportOOAPCache fail", e);
                }


            }
        });


    }

    //重新订阅失败的订单
    public static void reportResubFailedPurchases(final String eventName, final String str, final List<Purchase> purchases) {

        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {

                try {

                    // Logs the purchase count first. Then each purchase whose profile id from
                    // GooglePayUtils is empty is treated as a failed re-sign-up.
                    if (GooglePayUtils.hasPurchases(purchases)) {
                        LLog.reportTraceLog(eventName, str + " >> 数量 >> " + purchases.size());

                        for (Purchase purchase : purchases) {
                            final String obfuscatedProfileId = GooglePayUtils.getObfuscatedProfileId(purchase);
                            // 如果 profileId 为空则表示重签失败
                            if (TextUtils.isEmpty(obfuscatedProfileId)) {
                                // 重签失败日志
                                PayLogReporter.reportSubPurchaseFailed(resubFailedOrder, purchase);
                            }
                        }

                    }

                } catch (Exception e) {
                    LLog.e("reportPurchaseOrder", e.toString());
                }

            }
        });

    }

    public static void reportPurchasesPoint(final String eventName, final List<Purchase> purchases) {

        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {

                try {

                    // Sends one "info" event for the whole list, with the count and ids built by
                    // GooglePayUtils.purchasesToIdJson.
                    if (GooglePayUtils.hasPurchases(purchases)) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("count", String.valueOf(purchases.size()));
                        map.put("orders", GooglePayUtils.purchasesToIdJson(purchases));
                        LLog.d("AliLogTrackInteriorManager 补单 reportPurchasesPoint >> ", map.toString());
                        LLog.reportAccountTraceLog
                                (eventName, "info", "Payment", map);
                    }

                } catch (Exception e) {
                    LLog.e("reportPurchasesPoint", e.toString());
                }
            }
        });
    }

    public static void reportPurchasesToken(final String eventName, final List<Purchase> purchases, final String upPurchaseToken) {

        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {

                try {

                    if (GooglePayUtils.hasPurchases(purchases)) {
                        // One map is shared by all matches. Each purchase whose token equals
                        // upPurchaseToken overwrites count and orders and sends its own event,
                        // with ids from GooglePayUtils.toOrderIdsJson.
                        HashMap<String, String> map = new HashMap<>();
                        for (Purchase purchase : purchases) {
                            final String purchaseToken = purchase.getPurchaseToken();
                            if (!TextUtils.isEmpty(purchaseToken) && !TextUtils.isEmpty(upPurchaseToken)) {
                                if (purchaseToken.contentEquals(upPurchaseToken)) {
                                    map.put("count", "1");
                                    map.put("orders", GooglePayUtils.toOrderIdsJson(purchase));
                                    LLog.d("AliLogTrackInteriorManager 补单 reportPurchasesToken >> ", map.toString());
                                    LLog.reportAccountTraceLog
                                            (eventName, "info", "Payment", map);
                                }
                            }

                        }
                    }

                } catch (Exception e) {
                    LLog.e("reportPurchasesToken", e.toString());
                }

            }
        });

    }
}
