package com.galnotra.sdk;

import java.io.Serializable;

/**
 * The details of a paid subscription purchase, filled from the Play purchase. The price is the
 * pay server's, so it stays unset until one is given.
 */
public class SubPurchaseGoods implements Serializable {

    public static final long serialVersionUID = 1L;

    public String productId;
    public int quantity = 1;
    public int state;
    public String title;
    public String description;
    public String name;
    public String price;

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }
}
