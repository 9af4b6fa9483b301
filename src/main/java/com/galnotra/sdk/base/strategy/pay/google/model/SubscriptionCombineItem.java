/*
 * Holds one pricing phase's price and billing fields and derives its display currency with the
 * DisposableGoods helpers, so a phase and a one-time product format their symbols alike. As in
 * DisposableGoods, the symbol setter must run before the code-with-symbol setter, because the
 * second reads sdkConvertSymbol.
 */
package com.galnotra.sdk.base.strategy.pay.google.model;

import java.io.Serializable;

/**
 * One pricing phase of a subscription offer; billingItemName holds the phase's billing period
 * (ISO 8601, e.g. P1M).
 */
public class SubscriptionCombineItem implements Serializable {

    public static final long serialVersionUID = 1L;

    public String productId;
    public String productType;
    /**
     * billingCycleCount and recurrenceMode are only stored here; nothing in this class reads them.
     */
    public int billingCycleCount;
    public String formattedPrice;
    public String billingItemName;
    /**
     * These are micros as in DisposableGoods, but there is no getPrice here, so a caller that
     * wants whole units must divide by one million itself.
     */
    public long priceAmountMicros;
    public String priceCurrencyCode;
    public int recurrenceMode;
    public String sdkConvertSymbol;
    public String sdkConvertCurrencyCodeWithSymbol;

    public void setSdkConvertSymbol() {
        sdkConvertSymbol = DisposableGoods.currencySymbol(priceCurrencyCode, formattedPrice);
    }

    public void setSdkConvertCurrencyCodeWithSymbol() {
        // If sdkConvertSymbol is still null, codeWithSymbol returns just the trimmed code, e.g.
        // "EUR".
        sdkConvertCurrencyCodeWithSymbol = DisposableGoods.codeWithSymbol(priceCurrencyCode, sdkConvertSymbol);
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setBillingCycleCount(int billingCycleCount) {
        this.billingCycleCount = billingCycleCount;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    public String getBillingItemName() {
        return billingItemName;
    }

    public void setBillingItemName(String billingItemName) {
        this.billingItemName = billingItemName;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public void setPriceAmountMicros(long priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public void setRecurrenceMode(int recurrenceMode) {
        this.recurrenceMode = recurrenceMode;
    }

    public String getSdkConvertCurrencyCodeWithSymbol() {
        return sdkConvertCurrencyCodeWithSymbol;
    }
}
