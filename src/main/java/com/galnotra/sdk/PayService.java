/*
 * Starts a payment through the pay strategy that FeatureChecker returns for PayType.TYPE_MY_CARD,
 * with this service as its callback. startMyCardPay fills the shared payParams map, shows a
 * loading dialog and calls pay(). The strategy then calls onSuccess or onFail, and both dismiss
 * the dialog and send an application broadcast of type 5. When no strategy is available, the
 * failure broadcast is sent at once with ERROR_CODE_10001001.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Intent;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.manager.ThreadManager;
import com.galnotra.sdk.base.strategy.pay.BasePayStrategy;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

public class PayService implements BasePayStrategy.PayCallback {
    public static final class InstanceHolder {
        public static final PayService INSTANCE = new PayService();
    }

    public static PayService getInstance() {
        return InstanceHolder.INSTANCE;
    }

  public static final String TAG="PayService";

    /**
     * Lives as long as the singleton and is reused on every call. Each startMyCardPay overwrites
     * its four keys but never clears the map. sendPayBroadcast reads "pay_item_id" from it.
     */
    public final Map<String, String> payParams = new HashMap<>();
    public LoadingDialog loadingDialog;

    /**
     * Dialogs must be created on the main thread, so showing and dismissing both go through posts
     * to the UI handler.
     */
    private void showLoadingAsync(final Activity activity) {
        ThreadManager.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                showLoading(activity);
            }
        });
    }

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
        ThreadManager.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
            }
        });
    }

    private void dismissLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The dialog is shown before pay() is called, and both the show and the later dismiss are
     * posted to the same UI handler. The dismiss posted by a callback therefore runs after the
     * show, even when the strategy reports back at once. productId is stored under "context" and
     * value as a decimal string.
     */
    public void startMyCardPay(Activity activity, int value, String productName,
            String productDesc, String productId){
        BasePayStrategy payStrategy = FeatureChecker.getInstance().getPayStrategy(activity, PayType.TYPE_MY_CARD, this);
        if (payStrategy != null) {
            payParams.put("pay_value", String.valueOf(value));
            payParams.put("pay_name", productName);
            payParams.put("pay_desc", productDesc);
            payParams.put("context",productId);
            showLoadingAsync(activity);
            payStrategy.setSkuItemType(1);
            payStrategy.setInitInfo(payParams).pay();
        } else {
            // Without a strategy, the broadcast carries pay type TYPE_NONE, price 0, quantity 1,
            // and the item id from any earlier map contents.
            sendPayBroadcast(false, ErrorCodes.ERROR_CODE_10001001, null, null);
        }

    }

    @Override
    public void onFail(int errorCode, Map<String, String> info, BasePayStrategy payStrategy) {
        LLog.re("Pay failed", "errorCode = " + errorCode);
        dismissLoadingAsync();
        sendPayBroadcast(false, errorCode, payStrategy, info);
    }

    @Override
    public void onSuccess(int code, Map<String, String> info, BasePayStrategy payStrategy) {
        LLog.d(TAG, "Pay success...info >> " + info);
        dismissLoadingAsync();
        sendPayBroadcast(true, 0, payStrategy, info);
    }

    /**
     * A missing or unparsable value keeps its default of price 0 or quantity 1. For example,
     * {"pay_value":"300","pay_item_quantity":"x"} sends price 300 and quantity 1. A present key
     * with a null value makes parseInt throw, which is caught as well.
     */
    private void sendPayBroadcast(boolean success, int errorCode, BasePayStrategy payStrategy, Map<String, String> info) {
        int itemQuantity = 1;
        int value = 0;
        if (info != null) {
            if (info.containsKey("pay_value")) {
                try {
                    value = Integer.parseInt(info.get("pay_value"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (info.containsKey("pay_item_quantity")) {
                try {
                    itemQuantity = Integer.parseInt(info.get("pay_item_quantity"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        Intent broadcastIntent = new Intent(Constants.BroadcastConstants.getRequiredAction(LilithSDK.getInstance().getApplication()));
        broadcastIntent.putExtra("type", 5);
        broadcastIntent.putExtra("success", success);
        broadcastIntent.putExtra("price", value);
        broadcastIntent.putExtra("item_id", payParams.get("pay_item_id"));
        // The pay type comes from the reporting strategy itself, or TYPE_NONE when there is none.
        broadcastIntent.putExtra("pay_type", payStrategy == null ? PayType.TYPE_NONE : payStrategy.getType());
        broadcastIntent.putExtra("", errorCode);
        broadcastIntent.putExtra("quantity",itemQuantity);

        LilithSDK.getInstance().getApplication().sendBroadcast(broadcastIntent);
    }


}
