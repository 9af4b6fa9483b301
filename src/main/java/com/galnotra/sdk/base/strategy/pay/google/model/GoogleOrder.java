/*
 * Carries one order through the Google Play pay flow as plain fields; apart from the product type
 * code, it computes nothing. setProductType keeps productType and productTypeValue in step by
 * mapping the name through toTypeValue, while setProductTypeValue writes the code alone. The
 * nested goods objects hold the product query's details for the order.
 */
package com.galnotra.sdk.base.strategy.pay.google.model;

import com.galnotra.sdk.SubPurchaseGoods;
import com.galnotra.sdk.common.constant.Constants;

import java.io.Serializable;
import java.util.List;

/**
 * One Google Play order as the SDK tracks it: the product, the Lilith order the pay server made for
 * it, the Play purchase that paid it and the goods details filled from the product query.
 * productType is Play's type name ("inapp", "subs"); productTypeValue is the SDK's code for it
 * (Constants.SkuType: 1 inapp, 2 subs, 3 gift, 4 rew).
 */
public class GoogleOrder implements Serializable {

    /**
     * A fixed serial version keeps stored orders readable after the class is rebuilt, as long as
     * the fields stay compatible.
     */
    public static final long serialVersionUID = 1L;

    public String productId;
    public String productType;
    /**
     * Zero until setProductType or setProductTypeValue runs, and zero as well for any type name
     * toTypeValue does not know.
     */
    public int productTypeValue;
    public String lilithOrderId;
    /**
     * Starts at -1, so an order whose status was never set can be told apart from one set to
     * status 0.
     */
    public int lilithOrderStatus = -1;
    public String googleOrderId;
    public String accountId;
    public String appId;
    public String appUid;
    public String openId;
    public String title;
    public String name;
    public String description;
    public String notifyUrl;
    public String notifyArea;
    public String ext;
    public String packageName;
    public int state;
    public String signData;
    public String sign;
    public String purchaseToken;
    public long purchaseTime;
    public boolean offerPersonalized;
    public DisposableGoods disposableGoods;
    public SubPurchaseGoods subPurchaseGoods;
    /**
     * setSubscriptionGoods stores the caller's list itself, so later changes to that list show
     * through this order.
     */
    public List<SubscriptionGoods> subscriptionGoods;

    /**
     * Compares the name against the four Constants.SkuType names in turn; calling equals on the
     * constant side lets a null name fall through without an exception. Example: a name equal to
     * GOOGLE_SKU_TYPE_NAME_SUBS gives GOOGLE_SKU_TYPE_VALUE_SUBS.
     */
    public static int toTypeValue(String productType) {
        if (Constants.SkuType.GOOGLE_SKU_TYPE_NAME_DISPOSABLE.equals(productType)) {
            return Constants.SkuType.GOOGLE_SKU_TYPE_VALUE_DISPOSABLE;
        } else if (Constants.SkuType.GOOGLE_SKU_TYPE_NAME_SUBS.equals(productType)) {
            return Constants.SkuType.GOOGLE_SKU_TYPE_VALUE_SUBS;
        } else if (Constants.SkuType.GOOGLE_SKU_TYPE_NAME_GIFT.equals(productType)) {
            return Constants.SkuType.GOOGLE_SKU_TYPE_VALUE_GIFT;
        } else if (Constants.SkuType.GOOGLE_SKU_TYPE_NAME_REW.equals(productType)) {
            return Constants.SkuType.GOOGLE_SKU_TYPE_VALUE_REW;
        }
        // Reached for null, empty or unrecognised names.
        return 0;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductType() {
        return productType;
    }

    /**
     * Also sets productTypeValue, which the billing and consume steps read.
     */
    public void setProductType(String productType) {
        this.productType = productType;
        // Recomputing here overwrites any code set earlier through setProductTypeValue.
        this.productTypeValue = toTypeValue(productType);
    }

    public int getProductTypeValue() {
        return productTypeValue;
    }

    /**
     * Writes the code without touching productType; a later setProductType call replaces it.
     */
    public void setProductTypeValue(int productTypeValue) {
        this.productTypeValue = productTypeValue;
    }

    public String getLilithOrderId() {
        return lilithOrderId;
    }

    public void setLilithOrderId(String lilithOrderId) {
        this.lilithOrderId = lilithOrderId;
    }

    public int getLilithOrderStatus() {
        return lilithOrderStatus;
    }

    /**
     * Any int is stored as given; nothing checks it against known statuses.
     */
    public void setLilithOrderStatus(int lilithOrderStatus) {
        this.lilithOrderStatus = lilithOrderStatus;
    }

    public String getGoogleOrderId() {
        return googleOrderId;
    }

    public void setGoogleOrderId(String googleOrderId) {
        this.googleOrderId = googleOrderId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppUid() {
        return appUid;
    }

    public void setAppUid(String appUid) {
        this.appUid = appUid;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getNotifyArea() {
        return notifyArea;
    }

    public void setNotifyArea(String notifyArea) {
        this.notifyArea = notifyArea;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getState() {
        return state;
    }

    /**
     * state is stored as given and is kept apart from lilithOrderStatus.
     */
    public void setState(int state) {
        this.state = state;
    }

    public String getSignData() {
        return signData;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public boolean isOfferPersonalized() {
        return offerPersonalized;
    }

    public void setOfferPersonalized(boolean offerPersonalized) {
        this.offerPersonalized = offerPersonalized;
    }

    public DisposableGoods getDisposableGoods() {
        return disposableGoods;
    }

    public void setDisposableGoods(DisposableGoods disposableGoods) {
        this.disposableGoods = disposableGoods;
    }

    public SubPurchaseGoods getSubPurchaseGoods() {
        return subPurchaseGoods;
    }

    public void setSubPurchaseGoods(SubPurchaseGoods subPurchaseGoods) {
        this.subPurchaseGoods = subPurchaseGoods;
    }

    public List<SubscriptionGoods> getSubscriptionGoods() {
        return subscriptionGoods;
    }

    public void setSubscriptionGoods(List<SubscriptionGoods> subscriptionGoods) {
        this.subscriptionGoods = subscriptionGoods;
    }

    @Override
    public String toString() {
        // Prints only the ids, type and status, so tokens, signatures and account fields stay out
        // of the log text.
        return "GoogleOrder{productId=" + productId + ", productType=" + productType
                + ", lilithOrderId=" + lilithOrderId + ", lilithOrderStatus=" + lilithOrderStatus
                + ", googleOrderId=" + googleOrderId + "}";
    }
}
