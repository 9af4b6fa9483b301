package com.galnotra.sdk.base.strategy.pay;

import android.app.Activity;
import android.view.View;

import com.galnotra.sdk.common.constant.PayType;

import java.util.HashMap;
import java.util.Map;

/**
 * One way of paying (Google Play, MyCard...). The caller sets the item type and the order's init
 * info, then calls pay(); the strategy ends every payment with one notifyPayFinish, which reaches
 * the PayCallback.
 */
public abstract class BasePayStrategy {

    public interface PayCallback {
        void onFail(int errCode, Map<String, String> info, BasePayStrategy strategy);

        void onSuccess(int code, Map<String, String> info, BasePayStrategy strategy);
    }

    public final Activity activity;
    public final PayType type;
    public final PayCallback payCallback;
    public int skuItemType;
    public Map<String, String> initInfo;

    public BasePayStrategy(Activity activity, PayType type, PayCallback payCallback) {
        this.activity = activity;
        this.type = type;
        this.payCallback = payCallback;
    }

    /**
     * @param baseInfo what every result of this payment carries (pay type, item type)
     * @param extInfo  the order: the init info
     */
    public abstract void startPay(Map<String, String> baseInfo, Map<String, String> extInfo);

    public abstract View getPayView();

    public void pay() {
        Map<String, String> baseInfo = new HashMap<>();
        baseInfo.put("pay_type", String.valueOf(type.getPayType()));
        baseInfo.put("sku_item_type", String.valueOf(skuItemType));
        startPay(baseInfo, initInfo);
    }

    public void notifyPayFinish(boolean success, int errCode, Map<String, String> info) {
        if (payCallback == null) {
            return;
        }
        if (success) {
            payCallback.onSuccess(errCode, info, this);
        } else {
            payCallback.onFail(errCode, info, this);
        }
    }

    public BasePayStrategy setInitInfo(Map<String, String> initInfo) {
        this.initInfo = initInfo;
        return this;
    }

    public void setSkuItemType(int skuItemType) {
        this.skuItemType = skuItemType;
    }

    public Activity getActivity() {
        return activity;
    }

    public PayType getType() {
        return type;
    }
}
