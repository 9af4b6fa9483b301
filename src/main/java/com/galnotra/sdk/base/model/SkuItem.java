/*
 * Carries one purchasable item's store details as strings, and at construction attaches a currency
 * symbol looked up from the shared CurrencySymbols table.
 */
package com.galnotra.sdk.base.model;

import com.galnotra.sdk.CurrencySymbols;

import java.io.Serializable;

public class SkuItem implements Serializable {

    public static final long serialVersionUID = -3453614031414255170L;

    public String sku;
    public String type;
    /**
     * The price is display text kept as given; the exact amount travels separately in
     * priceAmountMicros.
     */
    public String price;
    public String title;
    public String description;
    public String json;

    /**
     * 货币代码
     */
    public String currency;

    /**
     * 具体价格, 以 10^(-6) 为单位
     */
    public String priceAmountMicros;

    /**
     * 由货币代码映射得到的货币符号
     * @see CurrencySymbols
     */
    public String sdkConvertSymbol;

    public SkuItem(String sku, String type, String price, String title, String description, String json,
                   String currency, String priceAmountMicros) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.title = title;
        this.description = description;
        this.json = json;
        this.currency = currency;
        this.priceAmountMicros = priceAmountMicros;
        // The code is trimmed before lookup, so " USD " and "USD" resolve alike, and a code
        // missing from the table yields an empty symbol rather than null. The currency must be
        // non-null, because trim is called on it and a null would throw NullPointerException.
        this.sdkConvertSymbol = CurrencySymbols.currencySymbols.containsKey(currency.trim()) ?
                CurrencySymbols.currencySymbols.get(currency.trim()) : "";
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getJson() {
        return json;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getSdkConvertSymbol() {
        return sdkConvertSymbol;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}
