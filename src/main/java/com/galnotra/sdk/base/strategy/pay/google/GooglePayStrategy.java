/*
 * Runs a Google Play purchase of one product: startPay validates the request and hands a
 * GoogleOrder to the GooglePayManager, which reports each finished stage back through
 * billingUpdateListener. The callbacks move control from product lookup, through purchase and
 * delivery, to consumption, and every outcome ends in notifyPayFinish together with the shared
 * payInfo map. notifyPayFinish turns failure codes into dialogs on the main thread and passes
 * every result on to the base strategy. payInfo is filled by startPay and later gains quantity and
 * price, so what each callback reports depends on the most recent startPay call.
 */
package com.galnotra.sdk.base.strategy.pay.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.galnotra.sdk.R;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.pay.BasePayStrategy;
import com.galnotra.sdk.base.strategy.pay.google.model.DisposableGoods;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.BillingCallback;
import com.galnotra.sdk.DialogUtils;
import com.galnotra.sdk.GooglePayUtils;
import com.galnotra.sdk.Md5Utils;
import com.galnotra.sdk.PayCallbackAdapter;
import com.galnotra.sdk.PayLogReporter;
import com.galnotra.sdk.SubPurchaseGoods;
import com.galnotra.sdk.UserSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePayStrategy extends BasePayStrategy {
    public static final String LOG_TAG = "GooglePayStrategy";
    public Activity activity;
    public GooglePayManager googlePayManager;
    /**
     * Result map handed to every notifyPayFinish call. startPay clears it only when baseInfo is
     * non-null, so with a null baseInfo the keys from an earlier payment stay, and only the keys
     * set in this call overwrite them.
     */
    public final Map<String, String> payInfo = new HashMap<>();

    public GooglePayStrategy(Activity activity, PayType payType,
                             BasePayStrategy.PayCallback mPayCallback) {
        super(activity, payType, mPayCallback);
        // The activity is kept here as well as handed to super, but the methods below read it
        // through getActivity().
        this.activity = activity;

        LLog.d(LOG_TAG, "GooglePayStrategy >>> 调用");
        // Looked up once, from the runtime manager at index 1, and cast. It can be null, in which
        // case startPay fails with 10036106 once validation passes. If the runtime returns another
        // type there, the cast throws ClassCastException.
        googlePayManager = (GooglePayManager) SDKRuntime.getInstance().getManager(1);
        LLog.e(LOG_TAG, "mGooglePayManager--" + googlePayManager);
    }

    /**
     * Keys in extInfo are checked in a fixed nested order, and the first missing one decides the
     * error. No extInfo gives 10036100, no pay_item_id gives 10036111, no pay_item_type gives
     * 10036113, and no context gives 10036112. notify_area is optional. Each value found is copied
     * both into the order and into payInfo.
     */
    @Override
    public void startPay(Map<String, String> baseInfo, Map<String, String> extInfo) {
        //获取appUid
        UserSession userSession = (UserSession) SDKRuntime.getInstance().getManager(0);
        // The user may be null. The order then goes ahead without an appUid or openId instead of
        // failing.
        User user = userSession.getUser();
        if (baseInfo != null) {
            payInfo.clear();
            payInfo.putAll(baseInfo);
        }
        GoogleOrder payOrder = new GoogleOrder();
        if (extInfo != null) {
            //检查商品id
            if (extInfo.containsKey("pay_item_id")) {
                String goodId = extInfo.get("pay_item_id");
                payOrder.setProductId(goodId);
                payInfo.put("pay_item_id",goodId);
                //检查商品类型
                if(extInfo.containsKey("pay_item_type")){
                    String goodType  =extInfo.get("pay_item_type");
                    payOrder.setProductType(goodType);
                    payInfo.put("pay_item_type",goodType);
                    //检查透传字段
                    if(extInfo.containsKey("context")){
                        String context = extInfo.get("context");
                        payOrder.setExt(context);
                        payInfo.put("context",context);
                        //增加notify_area
                        if(extInfo.containsKey("notify_area")){
                            String notify_area = extInfo.get("notify_area");
                            payInfo.put("notify_area",notify_area);
                            payOrder.setNotifyArea(notify_area);
                        }
                        // The app id is set whether or not a user is present.
                        String appid = SDKRuntime.getInstance().getConfigParmsInfo().getAppId();
                        payOrder.setAppId(appid);
                        if(user!=null){
                            String appUid =user.getAppUid()+"";
                            // 根据用户的appid 和 appuid 生成 openId
                            String source = appid+"-"+appUid;
                            // Worked example: appid "app1" and appUid 42 give the source
                            // "app1-42", and openId is whatever Md5Utils returns for that string.
                            String md5 = Md5Utils.md5(source);
                            payOrder.setAppUid(appUid);
                            payOrder.setOpenId(md5);
                        }
                        if(googlePayManager!=null){
                            // The result does not come back as a return value. It arrives later
                            // through the billingUpdateListener callbacks.
                            googlePayManager.consumeProduct(payOrder,billingUpdateListener);
                        }
                        else{
                            notifyPayFinish(false,10036106,payInfo);
                        }
                    }
                    else
                    {
                        notifyPayFinish(false,10036112,payInfo);
                    }

                }
                else{
                    notifyPayFinish(false,10036113,payInfo);
                }
            }
            else{
                notifyPayFinish(false,10036111,payInfo);
            }
        }
        else{
            notifyPayFinish(false,10036100,payInfo);
        }
    }


    /**
     * This strategy supplies no view of its own, so callers get null.
     */
    @Override
    public View getPayView() {
        return null;
    }

    /**
     * A single listener instance is passed to every manager call, so all stages of one payment
     * report through these methods and write to the same payInfo.
     */
    public BillingCallback billingUpdateListener = new PayCallbackAdapter() {

        // Only logs. The connection result code is never checked and has no effect on the payment.
        @Override
        public void onConnectionResult(int billingResultCode) {

            LLog.e(LOG_TAG, "onBillingClientSetupFinished fuck success ");

        }

        @Override
        public void onOrderProducts(GoogleOrder googleOrder, List<ProductDetails> details) {
            // An empty details list or a missing order ends the payment with 10036100, which
            // notifyPayFinish shows with its own dialog.
            if (details == null || details.isEmpty() || googleOrder==null) {
                LLog.reportErrorLog("onPurchaseQueryProductDetailSuccess", "onQueryProductDetailSuccess 商品查询【失败】 没有查到商品>>> ");
                notifyPayFinish(false, 10036100,payInfo);
                return;
            }


            LLog.reportTraceLog("onPurchaseQueryProductDetailSuccess", "onQueryProductDetailSuccess dopay 的 商品查询【成功】 >>" + googleOrder.getProductId());
            String productId = googleOrder.getProductId();
            // The path is chosen by an exact match on one fixed product id. That id goes straight
            // to launchPurchaseFlow, while any other id first goes through requestLilithOrderId
            // with the value 1.
            if(!TextUtils.isEmpty(productId)){
                if(productId.contentEquals("com.lilithgame.wrapper.t2.rew")){
                    googlePayManager.launchPurchaseFlow(getActivity(),googleOrder, details, billingUpdateListener);
                }
                else{
                    googlePayManager.requestLilithOrderId(getActivity(),1, googleOrder, details, billingUpdateListener);
                }
            }
            else{
                // An order with an empty product id is reported the same way as a failed product
                // lookup.
                LLog.reportErrorLog("onPurchaseQueryProductDetailSuccess", "onQueryProductDetailSuccess 商品查询【失败】 没有查到商品>>> ");
                notifyPayFinish(false, 10036100,payInfo);
            }
        }


        // A purchase is delivered only when matchPurchaseToOrder pairs it with this order. A null
        // or empty list, or no order, fails with 10036107.
        @Override
        public void onPurchaseResult(BillingResult billingResult, List<Purchase> purchaseList, GoogleOrder googleOrder) {

            if (!GooglePayUtils.hasPurchases(purchaseList) || null == googleOrder) {
                notifyPayFinish(false, 10036107,payInfo);
                LLog.re("Pay failed", "errorCode = 10036107");
                return;
            }

            if (GooglePayUtils.matchPurchaseToOrder(purchaseList, googleOrder)) {
                // PROCESSING_STATE is passed on so that onOrdersConsumed accepts the delivered
                // orders. Any other state is ignored there.
                googlePayManager.deliverPurchases(purchaseList, googleOrder, billingUpdateListener, GooglePayUtils.PROCESSING_STATE);
            } else {
                // Purchases that do not match the order are not delivered and are reported with
                // the same 10036107 as an empty list.
                notifyPayFinish(false,10036107,payInfo);
            }
        }

        // Ignored: an order failure delivered here leads to no notifyPayFinish call.
        @Override
        public void onOrderFailed(GoogleOrder googleOrder, BillingResult billingResult) {

        }

        // Every response code is treated as a purchase failure and passed on unchanged, and
        // notifyPayFinish maps it to a dialog. For example, ITEM_UNAVAILABLE arrives here, and the
        // dialog then shows 10036120.
        @Override
        public void onPurchaseDetailsResult(BillingResult billingResult, List<Purchase> list, List<ProductDetails> list1) {

            LLog.reportErrorLog("onPurchasesFailure", "购买 >>> onPurchasesFailure  failed  =====");
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            LLog.reportThirdErrorLog("pay_google", String.valueOf(responseCode), "purchase " + debugMessage);

            if(null !=list) {
                // Only the first purchase is reported, while the product details list is reported
                // whole below.
                PayLogReporter.reportPayPoint("onPurchases_failure", list.get(0).toString(), "billingResult " + debugMessage);
            }

            if(null !=list1)
            {
                PayLogReporter.reportPayPoint("onPurchases_failure", list1.toString(), "billingResult " + debugMessage);
            }

            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                if (googlePayManager != null) {
                    LLog.reportErrorLog("onPurchasesFailure", "购买 >>> onPurchasesFailure  failed >> ITEM_ALREADY_OWNED >>  需要立刻发起补单");

                    // For an item the user already owns, a pass over unhandled purchases is
                    // started first. The payment is still reported as failed with
                    // ITEM_ALREADY_OWNED, a code that notifyPayFinish lets through without a
                    // dialog.
                    googlePayManager.refreshUnHandledPurchases(true);
                    LLog.e(LOG_TAG, "补单中...");

                }
                notifyPayFinish(false, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,payInfo);
            } else {
                notifyPayFinish(false, responseCode,payInfo);
            }


        }

        // Every call is treated as a cancellation. Code 1 equals
        // BillingClient.BillingResponseCode.USER_CANCELED, so notifyPayFinish shows the
        // user-cancel dialog labelled 10036114.
        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {
            LLog.e(LOG_TAG, "取消购买");
            if(purchaseList!=null){
                // Only the first purchase of a non-null list is logged.
                PayLogReporter.reportPayPoint("onPurchases_cancel",purchaseList.get(0).toString(),"");
            }

            notifyPayFinish(false, 1,payInfo);
        }

        // Each order in the list calls notifyPayFinish separately, so two unhandled orders produce
        // two success reports.
        @Override
        public void onOrdersConsumed(List<GoogleOrder> mOrders, int currentState) {

            // Only handle results for the processing state.
            if (currentState != GooglePayUtils.PROCESSING_STATE) {
                return;
            }

            // If the list of orders is null or empty, then no purchases are available.
            if (!GooglePayUtils.hasOrders(mOrders)) {
                // This is the same 10036100 used for a failed product lookup, so both cases show
                // the same dialog.
                notifyPayFinish(false,10036100,payInfo);
                return;
            }

            // Process and deliver the available orders.
            for (GoogleOrder order : mOrders) {



                // If order 's status is unhandled
                if (order.getLilithOrderStatus() == 0) {
                    //增加发送的字段
                    if (order.getProductTypeValue() == 1) {
                        //获取内部商品详情
                        DisposableGoods disposableGoods =order.getDisposableGoods();
                        // Orders with product type value 1 read a DisposableGoods and are consumed
                        // afterwards. Every other type reads a SubPurchaseGoods and is never
                        // consumed here.
                        if(disposableGoods!=null){
                            // Quantity and price are written into payInfo before the report, so
                            // they go out with the success result. With several orders, each order
                            // overwrites the values left by the one before.
                            payInfo.put("pay_item_quantity",String.valueOf(disposableGoods.getQuantity()));
                            payInfo.put("pay_value",disposableGoods.getPrice());
                        }
                        // Success is reported before consumeOrder runs, and onOrderConsumed does
                        // nothing with the consume outcome. A consume failure therefore never
                        // changes the reported result.
                        notifyPayFinish(true, 0,payInfo);
                        // The consume result goes to onOrderConsumed.
                        googlePayManager.consumeOrder(order, billingUpdateListener);
                    }
                    else
                    {
                        //获取内部商品详情
                        SubPurchaseGoods subPurchaseGoods=order.getSubPurchaseGoods();
                        // A null SubPurchaseGoods still reports success, just without quantity and
                        // price.
                        if(subPurchaseGoods!=null){
                            payInfo.put("pay_item_quantity", String.valueOf(subPurchaseGoods.getQuantity()));
                            payInfo.put("pay_value",subPurchaseGoods.getPrice());
                        }
                        notifyPayFinish(true, 0, payInfo);
                    }

                } else {
                    // An order whose status is not 0 fails with 10036126 and is neither reported
                    // as a success nor consumed.
                    notifyPayFinish(false,10036126,payInfo);

                }
            }
        }

        // The consume outcome is ignored. The success report already went out in onOrdersConsumed.
        @Override
        public void onOrderConsumed(GoogleOrder order, BillingResult billingResult) {

        }


        // Codes other than 13024 are reported at once with the code as received, then logged as a
        // third-party error.
        @Override
        public void onErrorMessage(int errCode, String debugMsg) {
            // Product query failures and order request failures both arrive here. With an
            // activity, 13024 is not reported here. The dialog reports it once the user dismisses
            // it, and notifyPayFinish shows no second dialog for that code.
            if (errCode == 13024) {
                // Without an activity no dialog can be shown, so 13024 is reported directly, and
                // notifyPayFinish skips its UI anyway when the activity is null.
                if (getActivity() != null) {
                    // Dialogs have to be built and shown on the UI thread, so the dialog is posted
                    // there instead of being created in this callback.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNotSafeDialog();
                        }
                    });
                }
                else{
                    notifyPayFinish(false, 13024,payInfo);
                }
            }
            else{
                LLog.reportErrorLog("onQueryProductDetailFailure", "onQueryProductDetailSuccess 商品查询【失败】 errorCode >>> " + errCode + " >> message :" + debugMsg);
                notifyPayFinish(false, errCode,payInfo);
                LLog.reportThirdErrorLog("pay_google", String.valueOf(errCode), "query " + debugMsg);
            }
        }
    };

    /**
     * Each way of closing the dialog reports 13024 once. The button calls dismiss, which does not
     * fire the OnCancelListener. Cancelling the dialog, such as with the back key, fires only the
     * cancel listener.
     */
    private void showNotSafeDialog(){
        AlertDialog dialog = DialogUtils.createDialogBuilder(getActivity()).setCancelable(true)
                .setMessage(R.string.lilith_sdk_err_google_payment_not_safe)
                .setNegativeButton(R.string.lilith_sdk_abroad_common_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                //google支付返回不安全
                                notifyPayFinish(false, 13024,payInfo);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        //对话框被取消
                        notifyPayFinish(false, 13024,payInfo);
                    }
                }).create();
        DialogUtils.setupDialog(dialog, null);
        dialog.show();
    }

    /**
     * The dialog work is posted to the main looper, and super.notifyPayFinish is called right
     * after posting without waiting for it. So the base result goes out whether or not a dialog
     * appears, and when this is called on the main thread it goes out before the dialog is shown.
     */
    @Override
    public void notifyPayFinish(boolean success, int errCode, Map<String, String> info) {
        // The log line includes the whole payInfo map, including quantity, price and the
        // pass-through context.
        LLog.reportTraceLog(LOG_TAG, "notifyPayFinish >>> " + success+"  --errCode: " +errCode + "  --info--"+info);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                // Success results, and any result with no activity, skip the UI entirely and only
                // reach super.
                if (activity != null && !success) {
                    // Several cases show a code other than the one received. For example,
                    // SERVICE_TIMEOUT is shown as 10036116 and DEVELOPER_ERROR as 10036121. The
                    // shown code only labels the dialog, and super still gets the original
                    // errCode.
                    switch (errCode) {
                        case 10036106:
                            DialogUtils.showErrorDialog(activity,
                                    10036106,
                                    SDKRuntime.getInstance().getApplicationContext().getString(R.string.lilith_sdk_err_google_payment_billingmanager_null)
                            );
                            break;
                        case 10036107:
                            DialogUtils.showErrorDialog(activity,
                                    10036107,
                                    SDKRuntime.getInstance().getApplicationContext().getString(R.string.lilith_sdk_err_google_payment_purchase_list_null)
                            );
                            break;
                        case -45:
                            DialogUtils.showErrorDialog(activity,
                                    -45,
                                    SDKRuntime.getInstance().getApplicationContext().getString(R.string.lilith_sdk_err_google_pay_not_valid)
                            );
                            break;
                        case -43:
                            // -43 shows no dialog. It sends a broadcast with type 18 on the action
                            // that Constants derives from the activity.
                            Intent intent = new Intent(Constants.BroadcastConstants.getRequiredAction(activity));
                            intent.putExtra("type", 18);
                            activity.sendBroadcast(intent);
                            break;
                        case 905:
                            DialogUtils.showErrorDialog(activity,
                                    905,
                                    SDKRuntime.getInstance().getApplicationContext().getString(R.string.lilith_sdk_err_google_payment_remote_call_failed)
                            );
                            break;
                        case 11404:
                            DialogUtils.showErrorDialog(activity,
                                    11404,
                                    SDKRuntime.getInstance().getApplicationContext().getString(R.string.lilith_sdk_err_google_payment_token_invalid)
                            );
                            break;
                        case 10036100:
                            DialogUtils.showErrorDialog(activity,
                                    10036100,
                                    SDKRuntime.getInstance().getApplicationContext().getString(R.string.lilith_sdk_err_google_payment_purchase_null)
                            );
                            break;
                        case 10036115:
                            DialogUtils.showErrorDialog(activity,
                                    10036115,
                                    SDKRuntime.getInstance().getApplicationContext().getString(R.string.lilith_sdk_err_google_pay_not_valid)
                            );
                            break;
                        case 10036126:
                            DialogUtils.showErrorDialog(activity,
                                    10036126,
                                    SDKRuntime.getInstance().getApplicationContext().getString(R.string.lilith_sdk_err_google_payment_purchase_failed)
                            );
                            break;
                        // From here on the cases are Play Billing response codes, as received from
                        // onPurchaseDetailsResult, onPurchasesUpdated or onErrorMessage.
                        case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                            DialogUtils.showErrorDialog(activity,
                                    10036116,
                                    SDKRuntime.getInstance().getApplicationContext().getString(R.string.lilith_sdk_err_google_payment_time_out)
                            );
                            break;
                        case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                            DialogUtils.showErrorDialog(activity,
                                    BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
                                    SDKRuntime.getInstance().getApplicationContext().getString(R.string.lilith_sdk_err_google_pay_not_valid)
                            );
                            break;
                        case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                            DialogUtils.showErrorDialog(activity,
                                    10036117,
                                    SDKRuntime.getInstance().getApplicationContext().getString(R.string.lilith_sdk_err_google_payment_service_disconnect)
                            );
                            break;
                        case BillingClient.BillingResponseCode.USER_CANCELED:
                            DialogUtils.showErrorDialog(activity,
                                    10036114,
                                    SDKRuntime.getInstance().getApplicationContext().getString(R.string.lilith_sdk_err_google_payment_user_cancel)
                            );
                            break;
                        case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                            DialogUtils.showErrorDialog(activity,
                                    10036118,
                                    SDKRuntime.getInstance().getApplicationContext().getString(R.string.lilith_sdk_err_google_payment_service_unavailable)
                            );
                            break;
                        case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                            DialogUtils.showErrorDialog(activity,
                                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                                    SDKRuntime.getInstance().getApplicationContext().getString(R.string.lilith_sdk_err_google_pay_not_valid)
                            );
                            break;
                        case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                            DialogUtils.showErrorDialog(activity,
                                    10036120,
                                    SDKRuntime.getInstance().getApplicationContext().getString(R.string.lilith_sdk_err_google_payment_item_unavailable)
                            );
                            break;
                        case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                            DialogUtils.showErrorDialog(activity,
                                    10036121,
                                    SDKRuntime.getInstance().getApplicationContext().getString(R.string.lilith_sdk_err_google_payment_develop_error)
                            );
                            break;
                        case BillingClient.BillingResponseCode.ERROR:
                            DialogUtils.showErrorDialog(activity,
                                    10036122,
                                    SDKRuntime.getInstance().getApplicationContext().getString(R.string.lilith_sdk_err_google_payment_error)
                            );
                            break;
                        // Pairs with the refresh that onPurchaseDetailsResult starts for this
                        // code, so no failure dialog appears while that runs.
                        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                            //已拥有商品，补单中，不弹窗
                            break;
                        case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                            DialogUtils.showErrorDialog(activity,
                                    10036124,
                                    SDKRuntime.getInstance().getApplicationContext().getString(R.string.lilith_sdk_err_google_payment_item_not_owned)
                            );
                            break;
                        case 13022:
                            DialogUtils.showErrorDialog(activity,
                                    13022,
                                    SDKRuntime.getInstance().getApplicationContext().getString(R.string.lilith_sdk_err_google_payment_purchase_sign_invalid)
                            );
                            break;
                        case 13023:
                            DialogUtils.showErrorDialog(activity,
                                    13023,
                                    SDKRuntime.getInstance().getApplicationContext().getString(R.string.lilith_sdk_err_google_payment_purchase_state_invalid)
                            );
                            break;
                        case 13024:
                            //不安全的支付
                            break;
                        // Codes with no case, such as 10036111, 10036112 and 10036113 from
                        // startPay, fall through to the overload that shows only the number.
                        default:
                            //其他错误码，直接弹出错误码
                            DialogUtils.showErrorDialog(activity,
                                    errCode
                            );
                            break;
                    }
                }
            }
        });

        // Runs on the calling thread for every result, success or failure, after the UI work is
        // queued.
        super.notifyPayFinish(success, errCode, info);
    }
}
