/*
 * Merges the pay server's view of orders into the client's GoogleOrder objects in place. For each
 * server entry, find picks one local order, and updateOrder copies only the non-empty server
 * fields, so a blank server field never erases local data. updateInappOrders runs the same merge,
 * then gives each order that still has no type the in-app type.
 */
package com.galnotra.sdk;

import android.text.TextUtils;

import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;

import java.util.List;

/**
 * Copies what the pay server says of each order (its Lilith order id, store status and product
 * type) into the matching GoogleOrder. An entry matches an order by Lilith order id, else by
 * Google order id, else by product id.
 */
public class OrderStatusUpdater {

    public static void updateOrders(List<PurchaseVo.PurchaseOrder> serverOrders, List<GoogleOrder> orders, int cmd) {
        if (serverOrders == null || orders == null) {
            return;
        }
        // Entries with no local match are dropped; when two entries match the same order, the
        // later entry's values win.
        for (PurchaseVo.PurchaseOrder serverOrder : serverOrders) {
            GoogleOrder order = find(serverOrder, orders);
            if (order != null) {
                updateOrder(serverOrder, order);
            }
        }
    }

    /**
     * In-app orders keep their in-app type when the server names none.
     */
    public static void updateInappOrders(List<PurchaseVo.PurchaseOrder> serverOrders, List<GoogleOrder> orders) {
        updateOrders(serverOrders, orders, 327);
        if (orders != null) {
            for (GoogleOrder order : orders) {
                if (order.getProductTypeValue() == 0) {
                    order.setProductTypeValue(GooglePayUtils.TYPE_INAPP);
                }
            }
        }
    }

    public static void updateOrder(PurchaseVo.PurchaseOrder serverOrder, GoogleOrder order) {
        if (serverOrder == null || order == null) {
            return;
        }
        if (!TextUtils.isEmpty(serverOrder.orderId)) {
            order.setLilithOrderId(serverOrder.orderId);
        }
        // A Google order id already known locally is kept; the server's id only fills a blank one.
        if (!TextUtils.isEmpty(serverOrder.googleOrderId) && TextUtils.isEmpty(order.getGoogleOrderId())) {
            order.setGoogleOrderId(serverOrder.googleOrderId);
        }
        // A result of 0 from toTypeValue leaves the local product type unchanged.
        int typeValue = GoogleOrder.toTypeValue(serverOrder.productType);
        if (typeValue != 0) {
            order.setProductTypeValue(typeValue);
        }
        // Copied even when the answer had no store_status, in which case the order gets -1,
        // PurchaseVo's default.
        order.setLilithOrderStatus(serverOrder.getStoreStatus());
    }

    /**
     * Each tier scans the whole list before the next begins, so an id match beats an earlier order
     * that shares only the product id. Within a tier, the first order in list order wins, and an
     * empty id on the server entry never matches.
     */
    private static GoogleOrder find(PurchaseVo.PurchaseOrder serverOrder, List<GoogleOrder> orders) {
        for (GoogleOrder order : orders) {
            if (!TextUtils.isEmpty(serverOrder.orderId) && serverOrder.orderId.equals(order.getLilithOrderId())) {
                return order;
            }
        }
        for (GoogleOrder order : orders) {
            if (!TextUtils.isEmpty(serverOrder.googleOrderId) && serverOrder.googleOrderId.equals(order.getGoogleOrderId())) {
                return order;
            }
        }
        for (GoogleOrder order : orders) {
            if (!TextUtils.isEmpty(serverOrder.productId) && serverOrder.productId.equals(order.getProductId())) {
                return order;
            }
        }
        return null;
    }
}
