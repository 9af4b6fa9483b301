/*
 * Holds one one-time product's details and derives its display currency from them.
 * setSdkConvertSymbol must run before setSdkConvertCurrencyCodeWithSymbol, since the second reads
 * the symbol the first stores. The static helpers currencySymbol and codeWithSymbol are
 * package-visible and shared with SubscriptionCombineItem, so both kinds of price format their
 * currency alike.
 */
package com.galnotra.sdk.base.strategy.pay.google.model;

import com.galnotra.sdk.CurrencySymbols;
import com.galnotra.sdk.GooglePayUtils;

import java.io.Serializable;

/**
 * A one-time product's price and purchase details. The price is kept as Play's display text and
 * as micros (1990000 micros is 1.99); getPrice gives whole units as integer text.
 */
public class DisposableGoods implements Serializable {

    public static final long serialVersionUID = 1L;

    public String productId;
    public String productType;
    public int typeValue;
    public String formattedPrice;
    public long priceAmountMicros;
    public String priceCurrencyCode;
    public String sdkConvertSymbol;
    public String sdkConvertCurrencyCodeWithSymbol;
    /**
     * Defaults to 1, so a product whose quantity is never set counts as a single unit.
     */
    public int quantity = 1;
    public int state;
    public String title;
    public String name;
    public String description;

    /**
     * The symbol mapped from the currency code, else the one in the formatted price.
     */
    public void setSdkConvertSymbol() {
        sdkConvertSymbol = currencySymbol(priceCurrencyCode, formattedPrice);
    }

    public void setSdkConvertCurrencyCodeWithSymbol() {
        sdkConvertCurrencyCodeWithSymbol = codeWithSymbol(priceCurrencyCode, sdkConvertSymbol);
    }

    static String currencySymbol(String currencyCode, String formattedPrice) {
        // The trimmed code is looked up in the CurrencySymbols table first; only when the table
        // has no entry is the symbol pulled out of the formatted price text, and a symbol still
        // null at the end becomes an empty string.
        String symbol = currencyCode == null ? null : CurrencySymbols.currencySymbols.get(currencyCode.trim());
        if (symbol == null && formattedPrice != null) {
            symbol = GooglePayUtils.extractCurrencySymbol(formattedPrice).trim();
        }
        return symbol == null ? "" : symbol;
    }

    static String codeWithSymbol(String currencyCode, String symbol) {
        String code = currencyCode == null ? "" : currencyCode.trim();
        // Example: code "USD" with symbol "$" gives "USD $"; an empty symbol, or a symbol equal to
        // the trimmed code such as "CHF" with "CHF", gives just the code; a null code counts as
        // empty.
        return symbol == null || symbol.isEmpty() || symbol.equals(code) ? code : code + " " + symbol;
    }

    public String getPrice() {
        // Dividing by 1_000_000d keeps the fraction until Math.round, so 1990000 micros is 1.99
        // and gives "2", 1490000 gives "1", and a half such as 1500000 rounds up to "2".
        return String.valueOf(Math.round(priceAmountMicros / 1_000_000d));
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public void setPriceAmountMicros(long priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSdkConvertSymbol() {
        return sdkConvertSymbol;
    }

    public String getSdkConvertCurrencyCodeWithSymbol() {
        return sdkConvertCurrencyCodeWithSymbol;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setTypeValue(int typeValue) {
        this.typeValue = typeValue;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
