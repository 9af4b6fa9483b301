/*
 * Runs an in-app store purchase and reports its outcome as an application broadcast.
 * launchPurchase shows a loading dialog, builds an IapPurchaseRequest and starts the purchase flow
 * asynchronously. The callback, onPurchaseResult, dismisses the dialog and calls sendPayBroadcast
 * with either the purchase data or the error code. All dialog work is posted to the UI handler, so
 * loadingDialog is read and written only in those posted tasks.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Intent;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.manager.ThreadManager;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.core.async.CallResult;
import com.galnotra.sdk.payment.iap.IapPayResult;
import com.galnotra.sdk.payment.iap.IapProductType;
import com.galnotra.sdk.payment.iap.IapPurchaseRequest;
import com.galnotra.sdk.payment.iap.IapService;
import com.galnotra.sdk.payment.iap.IapServiceFactory;

public class IapPaymentProxy {
    public static final String TAG="IapPaymentProxy";
    /**
     * The holder class is initialized on the first getInstance call, and the JVM runs that
     * initialization once, so there is a single proxy.
     */
    public static final class InstanceHolder{
        public static final IapPaymentProxy INSTANCE=new IapPaymentProxy();
    }
    public static IapPaymentProxy getInstance(){
        return InstanceHolder.INSTANCE;
    }
    /**
     * This is the dialog currently on screen, or null. showLoading replaces it and dismissLoading
     * clears it.
     */
    public LoadingDialog loadingDialog;

    private void showLoadingAsync(final Activity activity) {
        ThreadManager.getUIHandler().post(() -> showLoading(activity));
    }

    /**
     * A dialog that is still showing is dismissed first, so repeated launches leave only one on
     * screen. Any exception while building or showing the dialog is printed and swallowed, and the
     * purchase continues without it.
     */
    private void showLoading(final Activity activity) {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog=null;
            }
            loadingDialog = new LoadingDialog(activity, true)
                    .setMessage(SDKRuntime.getInstance().getApplicationContext().getResources().getString(R.string.lilith_sdk_abroad_connecting));
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissLoadingAsync() {
        ThreadManager.getUIHandler().post(this::dismissLoading);
    }

    private void dismissLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog=null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A Success result broadcasts the price, product id and quantity taken from its IapPayResult.
     * An Error result broadcasts its error code with price 0, the requested product id and
     * quantity 1. Any other result type broadcasts nothing, but the dialog is still dismissed.
     */
    private void onPurchaseResult(String productId, CallResult result) {
        dismissLoadingAsync();

        try {
            if (result instanceof CallResult.Success) {
                sendPayBroadcast(true,
                        0,
                        ((CallResult.Success<IapPayResult, ?>) result).getData().getPrice(),
                        ((CallResult.Success<IapPayResult, ?>) result).getData().getProductId(),
                        ((CallResult.Success<IapPayResult, ?>) result).getData().getQuantity());
            } else if (result instanceof CallResult.Error) {
                sendPayBroadcast(false,
                        ((CallResult.Error) result).getErrCode(),
                        0,
                        productId,
                        1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The action comes from the application's required broadcast action; type is fixed at 5, and
     * pay_type is always the same store constant here.
     */
    private void sendPayBroadcast(boolean success,
                                  int errorCode,
                                  int value,
                                  String itemId,
                                  int itemQuantity) {
        Intent broadcastIntent = new Intent(Constants.BroadcastConstants.getRequiredAction(LilithSDK.getInstance().getApplication()));
        broadcastIntent.putExtra("type", 5);
        broadcastIntent.putExtra("success", success);
        broadcastIntent.putExtra("price", value);
        broadcastIntent.putExtra("item_id", itemId);
        broadcastIntent.putExtra("pay_type", PayType.TYPE_GOOGLE);
        broadcastIntent.putExtra("", errorCode);
        broadcastIntent.putExtra("quantity",itemQuantity);

        LilithSDK.getInstance().getApplication().sendBroadcast(broadcastIntent);
    }

    public void launchPurchase(Activity activity,
                               String googleProductId,
                               String devUid,
                               int googleProductType,
                               String orderId){
        LLog.d(TAG,"start pay service");
        //显示loading
        showLoadingAsync(activity);
        IapService iapService=IapServiceFactory.getInstance();
        // Only 1 means a one-time in-app product: 1 gives INAPP, while 0, 2 or any other value
        // gives SUBS.
        IapProductType iapProductType= googleProductType==1?IapProductType.INAPP:IapProductType.SUBS;
        IapPurchaseRequest request=new IapPurchaseRequest(googleProductId,iapProductType,devUid,orderId);
        // googleProductId is captured so that the error broadcast can still name the item when the
        // result carries no data.
        iapService.launchPurchaseFlowAsync(activity, request, result -> onPurchaseResult(googleProductId,result));
    }
}
