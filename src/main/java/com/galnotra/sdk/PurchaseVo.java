/*
 * A Gson model of the pay server's order list. SerializedName maps the snake_case JSON keys onto
 * these fields, and OrderStatusUpdater reads them to update the local orders.
 */
package com.galnotra.sdk;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The pay server's answer to 327/328: one entry per order it knows, with its store status (0: paid
 * and deliverable).
 */
public class PurchaseVo {

    @SerializedName("order_list")
    public List<PurchaseOrder> orderList;

    public List<PurchaseOrder> getOrderList() {
        return orderList;
    }

    public static class PurchaseOrder {
        @SerializedName("order_id")
        public String orderId;
        @SerializedName("google_order_id")
        public String googleOrderId;
        @SerializedName("product_id")
        public String productId;
        @SerializedName("product_type")
        public String productType;
        /**
         * Starts at -1. Because the class has a no-arg constructor, Gson keeps that value when
         * store_status is missing, so a missing status never reads as the paid status 0.
         */
        @SerializedName("store_status")
        public int storeStatus = -1;

        public int getStoreStatus() {
            return storeStatus;
        }

        @Override
        public String toString() {
            return "PurchaseOrder{orderId=" + orderId + ", googleOrderId=" + googleOrderId
                    + ", productId=" + productId + ", storeStatus=" + storeStatus + "}";
        }
    }

    @Override
    public String toString() {
        return "PurchaseVo{orderList=" + orderList + "}";
    }
}
