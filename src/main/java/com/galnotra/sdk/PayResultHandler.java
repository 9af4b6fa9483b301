/*
 * Turns the server's replies to payment commands into calls to the abstract handleResult, which
 * subclasses implement. The caller fills the public fields through the setters before the reply
 * arrives: cmd picks the parse key and the branch, payMode picks the 327 sub-branch, and order and
 * orders are the objects the reply updates. For cmd 326, onSuccess writes the server order id into
 * order. For 328 and 327, it hands the returned order list to OrderStatusUpdater. onFailure, parse
 * failures and server-side failures report a failure to handleResult. Some of these paths also log
 * through PayLogReporter.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.galnotra.sdk.base.network.JsonResponse;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.util.LLog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 处理支付相关 HTTP 请求的响应结果
 */
public abstract class PayResultHandler implements HttpsEngine.HttpsResponseCallback {
    /**
     * Tag passed to the log and report calls in both callbacks.
     */
    public static final String TAG = "PayRequestListener";
    public List<Purchase> purchases;
    public List<GoogleOrder> orders;
    /**
     * Read only by the 327 branch of onSuccess and by the failure reports. It stays 0 until
     * setPayMode is called.
     */
    public int payMode;
    /**
     * Never read here except to pass to PayLogReporter.
     */
    public int flowStep;
    public List<ProductDetails> productDetails;
    public BillingCallback payCallback;
    /**
     * Receives the server order id for cmd 326 and the status update in the 327 processing branch.
     * It is null after the two-argument constructor unless setOrder is called.
     */
    public GoogleOrder order;
    public Map<String, String> params;
    /**
     * Holds the value passed as bigVersion. It is the key into CMD_FILE_MAP for parsing and
     * decides which branch of onSuccess runs.
     */
    public int cmd;
    public String logTag;

    public PayResultHandler(GoogleOrder order, Map<String, String> params, int bigVersion, String logTag) {
        this.order = order;
        this.params = params;
        this.cmd = bigVersion;
        this.logTag = logTag;
    }

    /**
     * Leaves order and logTag null. A 326 reply then fails with 10036125 unless setOrder is called
     * first.
     */
    public PayResultHandler(Map<String, String> params, int bigVersion) {
        this.params = params;
        this.cmd = bigVersion;
    }

    public int getFlowStep() {
        return this.flowStep;
    }

    public void setFlowStep(int flowStep) {
        this.flowStep = flowStep;
    }

    @Override
    public final void onFailure(int code, Exception exception, Bundle bundle) {
        // Transport failures always report errMsg "ERR_UNKNOWN" with the HTTP-layer code as
        // errCode. Only then is the failure logged.
        handleResult(cmd, false, code, "ERR_UNKNOWN", order, orders, params, bundle);
        PayLogReporter.reportPurchaseRequest(TAG, logTag, false, cmd, flowStep, payMode, "[ " + code + "--" + "ERR_UNKNOWN" + " ]");
    }

    /**
     * 自行处理返回的数据
     *
     * @param cmd       cmd
     * @param success   是否成功
     * @param errCode   错误码
     * @param errMsg    错误msg
     * @param order     商品的订单
     * @param orders    订单列表
     * @param params    http请求时的参数
     * @param bundle    请求附带的 Bundle
     */
    public abstract void handleResult(int cmd, boolean success, int errCode, String errMsg, GoogleOrder order, List<GoogleOrder> orders, Map<String, String> params, Bundle bundle);

    /**
     * 该方法收到一个json数据，在该方法中处理 json 数据，并将结果交给 handleResult
     *
     * @param code   返回码
     * @param body   返回的数据包
     * @param bundle 请求附带的 Bundle
     */
    @Override
    public final void onSuccess(int code, String body, Bundle bundle) {
        LLog.reportTraceLog(TAG, "cmd = " + cmd + "  response data = " + body);

        // The CMD_FILE_MAP entry for cmd is the key JsonResponse.parseData uses. A null result
        // covers a body that could not be parsed.
        JsonResponse response = JsonResponse.parseData(Constants.HttpsConstants.CMD_FILE_MAP.get(cmd), body);
        if (response == null) {
            handleResult(cmd, false, -1, "ERR_UNKNOWN", order, orders, params, bundle);
            PayLogReporter.reportPurchaseRequest(TAG, logTag, false, cmd, flowStep, payMode, "[ " + "JsonResponse is null" + " ]");
            return;
        }

        if (response.isSuccess()) {
            JSONObject data = response.getData();
            LLog.d(TAG, "解析后的data====" + data.toString());
            try {
                // For 326, a missing "order_id" makes getString throw JSONException, which the
                // catch below reports as 10036126. An empty id or a null order reports 10036125
                // instead.
                if (cmd == 326) {
                    String orderId = data.getString("order_id");
                    if (order == null || TextUtils.isEmpty(orderId)) {
                        handleResult(cmd, false, 10036125, "get orderId failed", order, orders, params, bundle);
                        return;
                    }
                    order.setLilithOrderId(orderId);
                    handleResult(cmd, true, 0, null, order, orders, params, bundle);
                } else {
                    // Every cmd other than 326 reads data as a PurchaseVo through Gson.
                    Gson gson = new Gson();
                    PurchaseVo purchaseVo = gson.fromJson(data.toString(), PurchaseVo.class);
                    if (purchaseVo == null) {
                        LLog.reportErrorLog("purchaseVo", "purchaseVo is null");
                        handleResult(cmd, false, 10036126, "purchase failed", order, orders, params, bundle);
                        return;
                    }
                    LLog.d("purchaseVo >>", purchaseVo.toString());

                    List<PurchaseVo.PurchaseOrder> orderList = purchaseVo.getOrderList();
                    // A missing or empty order list returns without calling handleResult, so the
                    // subclass gets no callback at all for that reply.
                    if (orderList == null || orderList.isEmpty()) {
                        return;
                    }

                    // For 328, the whole list is handed to OrderStatusUpdater together with
                    // this.orders, and success is reported whatever each order's status is. There
                    // is no return here, but the 327 block below cannot also match.
                    if (cmd == 328) {
                        OrderStatusUpdater.updateOrders(orderList, this.orders, cmd);
                        handleResult(cmd, true, 0, null, order, orders, params, bundle);
                    }

                    // 327 按支付模式分别处理
                    if (cmd == 327) {
                        // Only the first returned order is used. order is updated before the
                        // check, so on a non-zero store status it already holds the server's
                        // values when failure 10036126 is reported.
                        if (payMode == GooglePayUtils.PROCESSING_STATE) {
                            PurchaseVo.PurchaseOrder purchaseOrder = orderList.get(0);
                            OrderStatusUpdater.updateOrder(purchaseOrder, order);
                            if (purchaseOrder.getStoreStatus() != 0) {
                                handleResult(cmd, false, 10036126, "purchase failed", order, orders, params, bundle);
                            } else {
                                handleResult(cmd, true, 0, null, order, orders, params, bundle);
                            }
                        }

                        // Subscriptions go through updateOrders with cmd, in-app purchases through
                        // updateInappOrders. Both report success. If payMode matches none of the
                        // three modes, no callback is made.
                        if (payMode == GooglePayUtils.TYPE_SUBS) {
                            OrderStatusUpdater.updateOrders(orderList, this.orders, cmd);
                            handleResult(cmd, true, 0, null, order, orders, params, bundle);
                        }

                        if (payMode == GooglePayUtils.TYPE_INAPP) {
                            OrderStatusUpdater.updateInappOrders(orderList, this.orders);
                            handleResult(cmd, true, 0, null, order, orders, params, bundle);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception thrown inside the try lands here and is reported as 10036126. That
                // includes JSON, Gson and one thrown by a subclass's handleResult, so handleResult
                // can then run a second time.
                LLog.re(TAG, e.toString());
                handleResult(cmd, false, 10036126, "purchase failed", order, orders, params, bundle);
            }
        } else {
            // Passes the server's own error code and message through unchanged.
            handleResult(cmd, false, response.getErrCode(), response.getErrMsg(), order, orders, params, bundle);
            PayLogReporter.reportPurchaseRequest(TAG, logTag, false, cmd, flowStep, payMode, "[ " + "NOT SUCCESS" + " ]");
        }
    }

    public void setOrder(GoogleOrder order) {
        this.order = order;
    }

    public void setPayCallback(BillingCallback callback) {
        this.payCallback = callback;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    /**
     * The list that the 328 and 327 subscription and in-app branches give to OrderStatusUpdater,
     * and that handleResult receives.
     */
    public void setOrders(List<GoogleOrder> orders) {
        this.orders = orders;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public BillingCallback getPayCallback() {
        return payCallback;
    }

    /**
     * Must be set before the reply arrives, or the 327 branch compares against 0.
     */
    public void setPayMode(int payMode) {
        this.payMode = payMode;
    }

    public void setProductDetails(List<ProductDetails> productDetails) {
        this.productDetails = productDetails;
    }

    public GoogleOrder getOrder() {
        return order;
    }

    /**
     * Changing cmd after the request is sent changes the parse key and branch used for its reply.
     */
    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public void setPurchases(List<Purchase> purchases) {
        this.purchases = purchases;
    }

    public List<GoogleOrder> getOrders() {
        return orders;
    }

    public int getPayMode() {
        return payMode;
    }

    public List<ProductDetails> getProductDetails() {
        return productDetails;
    }

    public String getLogTag() {
        return logTag;
    }

    public List<Purchase> getPurchases() {
        return purchases;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public int getCmd() {
        return cmd;
    }
}
