/*
 * Connects the SDK's in-app purchase service to a Google payment backend, which it reaches in two
 * ways. Consume, query and sync calls look up the runtime manager at index 1 and call its invoke
 * method by name with their arguments. A purchase instead gets a pay strategy from FeatureChecker,
 * gives it an item type and an info map, and then calls pay(). The two async methods return a
 * ValueHolderTask holding the caller's callback switched to the main thread, and every later
 * result goes out through task.value. Exceptions are logged and not rethrown.
 */
package com.galnotra.sdk.payment.iap

import android.app.Activity
import android.os.Bundle
import com.galnotra.sdk.FeatureChecker
import com.galnotra.sdk.SDKRemoteCallback
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.base.strategy.pay.BasePayStrategy
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder
import com.galnotra.sdk.common.constant.PayType
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.ValueHolderTask
import com.galnotra.sdk.core.async.callError
import com.galnotra.sdk.core.async.callSuccess
import com.galnotra.sdk.core.async.onMainThread
import java.util.HashMap

internal class IapServiceImpl : IapService {
    /**
     * Log tag passed to every LLog call in this class.
     */
    @JvmField
    val tag = "IapServiceImpl"

    /**
     * 消耗商品
     */
    override fun consumeGoods(productIds: List<String>?, exts: List<String>?) {
        try {
            // Returns silently, without logging, when either list is null or empty. The two lists
            // are not checked against each other for length.
            if (productIds.isNullOrEmpty() || exts.isNullOrEmpty()) {
                return
            }

            LLog.reportTraceDebugLog(tag, "productIds = $productIds, exts = $exts")

            // A null manager ends the call quietly. An exception from the lookup or from invoke is
            // caught below and only logged, so the caller never learns that consumption failed.
            val googleInvoker =
                SDKRuntime.getInstance().getManager(1)
                    ?: return
            googleInvoker.invoke("consumePurchased", productIds.toTypedArray(), exts.toTypedArray())
        } catch (e: Exception) {
            LLog.e(tag, "exception = $e")
        }
    }

    /**
     * 支付
     */
    override fun launchPurchaseFlowAsync(
        activity: Activity?,
        request: IapPurchaseRequest?,
        callback: ResultCallback<IapPayResult, Unit?>?
    ): Task {
        // When callback is null, task.value is null too, so every later task.value?.callError or
        // callSuccess does nothing.
        val task = ValueHolderTask(callback?.onMainThread())

        if (activity == null || request == null || callback == null) {
            LLog.re(tag, "queryProductDetailsAsync params is null")
            // This error goes to the raw callback directly, not through the main-thread wrapper
            // held by the task.
            callback?.callError(60000003, "", Unit)
            return task
        }

        // 1 = one-time product, 2 = subscription
        val itemType = when (request.productType) {
            IapProductType.INAPP -> 1
            IapProductType.SUBS -> 2
        }

        // The strategy reports back through this object, and both branches report through
        // task.value.
        val googlePayCallback = object : BasePayStrategy.PayCallback {
            override fun onFail(
                errCode: Int,
                result: Map<String, String>?,
                strategy: BasePayStrategy
            ) {
                try {
                    LLog.re(tag, "Google Pay onFail, errCode = $errCode")
                    // The strategy's error code is passed to the caller unchanged.
                    task.value?.callError(errCode, "", Unit)
                } catch (e: Exception) {
                    LLog.e(tag, "exception = $e")
                }
            }

            override fun onSuccess(
                errCode: Int, result: Map<String, String>?, strategy: BasePayStrategy
            ) {
                LLog.d(tag, "Google Pay onSuccess")
                try {
                    // A missing pay_item_id becomes an empty string, not an error.
                    val itemId = result?.get("pay_item_id") ?: ""
                    var price = 0
                    var quantity = 1

                    // Price is assigned as soon as it parses. If a value is not a number, that
                    // value keeps its default (price 0, quantity 1), and success is still reported.
                    // For example, pay_value "abc" with pay_item_quantity "2" gives price 0 and
                    // quantity 1.
                    try {
                        // An empty or missing pay_value becomes null and so price 0. For example,
                        // pay_value "499" with no pay_item_quantity gives price 499 and quantity
                        // 1.
                        val priceStr = (result?.get("pay_value") ?: "")
                            .takeIf { it.isNotEmpty() }
                        val parsedPrice = priceStr?.toInt() ?: 0
                        price = parsedPrice
                        val quantityStr =
                            (result?.get("pay_item_quantity") ?: "")
                                .takeIf { it.isNotEmpty() }
                        if (quantityStr != null) {
                            quantity = quantityStr.toInt()
                        }
                        price = parsedPrice
                    } catch (e: Exception) {
                        LLog.e(tag, "exception: $e")
                    }

                    // Success is reported even when parsing failed and defaults were kept.
                    task.value?.callSuccess(IapPayResult(itemId, price, quantity))
                } catch (e: Exception) {
                    LLog.e(tag, "exception = $e")
                }
            }
        }

        try {
            LLog.reportTraceDebugLog(tag, "productId = ${request.productId}, ext = " +
                    "${request.ext}, notify = ${request.notifyArea}")
            // Maps the numeric type back to its string form, so the strategy receives both: INAPP
            // gives 1 and "inapp", SUBS gives 2 and "subs".
            val itemTypeTag = when (itemType) {
                1 -> "inapp"
                2 -> "subs"
                else -> null
            }
            // The strategy receives this map through setInitInfo, keyed by the same names that
            // onSuccess later reads, such as pay_item_id.
            val initInfo = HashMap<String, String>()
            itemTypeTag?.let {
                initInfo["pay_item_type"] = it
            }
            initInfo["pay_item_id"] = request.productId
            initInfo["context"] = request.ext
            initInfo["notify_area"] = request.notifyArea

            val googlePayStrategy =
                FeatureChecker.getInstance().getPayStrategy(activity, PayType.TYPE_GOOGLE, googlePayCallback)
            // The item type and info map are set before pay() is called. A null strategy reports
            // 60000002 and never starts a purchase.
            googlePayStrategy?.let {
                it.setSkuItemType(itemType)
                it.setInitInfo(initInfo)
                it.pay()
            } ?: task.value?.callError(60000002, "", Unit)
        } catch (e: Exception) {
            LLog.e(tag, "exception = $e")
            // A thrown exception reports the same 60000002 code as a missing strategy, so the
            // caller cannot tell the two cases apart.
            task.value?.callError(60000002, "", Unit)
        }
        return task
    }

    /**
     * 查询商品
     */
    override fun queryProductDetailsAsync(
        productType: IapProductType?,
        productIds: List<String>?,
        callback: ResultCallback<List<IapProductDetail>, Unit?>?
    ): Task {
        val task = ValueHolderTask(callback?.onMainThread())
        // Null arguments report 60000003 straight to the raw callback, the same way the purchase
        // path does.
        if (productType == null || productIds == null || callback == null) {
            LLog.re(tag, "queryProductDetailsAsync params is null")
            callback?.callError(60000003, "", Unit)
            return task
        }

        // Rejects more than 20 IDs before any background work: 20 IDs pass and 21 fail with
        // 60000001. An empty list passes this check.
        if (productIds.size > 20) {
            task.value?.callError(60000001, "", Unit)
            return task
        }

        val type = when (productType) {
            IapProductType.INAPP -> "inapp"
            IapProductType.SUBS -> "subs"
        }
        LLog.re(tag, "queryProductDetailsAsync, type = $type, productId = $productIds")

        // The query is posted to the SDK's sub-thread handler, so this method returns the task at
        // once. The result arrives later through the main-thread wrapper.
        SDKRuntime.getInstance().threadManager.subThreadHandler.post {
            val googleInvoker = SDKRuntime.getInstance()
                .getManager(1)

            googleInvoker.invoke("queryItems", type, productIds.toTypedArray(),
                object : SDKRemoteCallback() {
                    override fun onCallback(success: Boolean, errCode: Int, params: Bundle?) {
                        if (success) {
                            try {
                                val productDetails = run {
                                    var ds: List<IapProductDetail>? = mutableListOf()
                                    // For one-time products, orders whose disposableGoods is null
                                    // are dropped. For example, 3 orders with one lacking
                                    // disposableGoods give 2 details. A missing google_orders
                                    // entry, or one that is not a List, gives null, which becomes
                                    // an empty list.
                                    if (productType == IapProductType.INAPP) {
                                        ds = params?.getSerializable("google_orders")
                                            ?.let { it as? List<GoogleOrder> }
                                            ?.filter {
                                                it.disposableGoods != null
                                            }?.map {
                                                LLog.d(tag, "productId = ${it.productId}, name = ${it.name}, " +
                                                        "title = ${it.title}, desc = ${it.description}, price =" +
                                                        " ${it.disposableGoods?.formattedPrice}, symbol = " +
                                                        "${it.disposableGoods?.sdkConvertCurrencyCodeWithSymbol}, type = ${it.productType}")
                                                IapProductDetail(
                                                    it.productId,
                                                    productType,
                                                    it.title,
                                                    it.name,
                                                    it.description,
                                                    it.disposableGoods?.formattedPrice,
                                                    it.disposableGoods?.sdkConvertCurrencyCodeWithSymbol
                                                )
                                            }

                                        if (ds == null) {
                                            ds = emptyList()
                                        }
                                    } else if (productType == IapProductType.SUBS) {
                                        // For subscriptions, each order's subscriptionGoods are
                                        // flattened and then each of their combineItems, giving
                                        // one detail per combine item. For example, 2 orders each
                                        // holding one subscription with 2 combine items give 4
                                        // details.
                                        val prices = params?.getSerializable("google_orders")
                                            ?.let { it as? List<GoogleOrder> }
                                            ?.map { it.subscriptionGoods }
                                            ?.flatten()
                                            ?.map { it.combineItems }
                                            ?.flatten()

                                        // Subscription details leave title and description empty.
                                        // Their price field holds priceAmountMicros as plain text,
                                        // not a formatted price.
                                        ds = prices?.map {
                                            LLog.e(tag, "productId = ${it.productId}, name = ${it.billingItemName}, price = " +
                                                    "${it.priceAmountMicros}, symbol = ${it.sdkConvertCurrencyCodeWithSymbol}")
                                            IapProductDetail(it.productId,
                                                productType,
                                                "",
                                                it.billingItemName,
                                                "",
                                                it.priceAmountMicros.toString(),
                                                it.sdkConvertCurrencyCodeWithSymbol)
                                        }

                                        if (ds == null) {
                                            ds = emptyList()
                                        }
                                    }
                                    ds
                                }
                                // A null list becomes empty, so a successful query that finds
                                // nothing still reports success, with an empty list.
                                task.value?.callSuccess(productDetails ?: emptyList())
                            } catch (e: Exception) {
                                // An exception while building the list is logged and reported to
                                // the task as an error with the invoker's code.
                                LLog.re(tag, "queryProductDetailsAsync onCallback" +
                                        " success exception, $e")
                                task.value?.callError(errCode, "", Unit)
                            }
                        } else {
                            // A failure reported by the invoker reaches the caller with the
                            // invoker's own error code.
                            task.value?.callError(errCode, "", Unit)
                        }
                    }
                })
        }
        return task
    }

    /**
     * 同步购买结果
     */
    override fun syncPurchasesAsync() {
        // Fire-and-forget: nothing is returned and no callback is taken. The manager's
        // "resetWorker" method is invoked with no arguments, and any exception is only logged.
        try {
            val googleInvoker =
                SDKRuntime.getInstance().getManager(1) ?: return
            googleInvoker.invoke("resetWorker")
        } catch (e: Exception) {
            LLog.e(tag, "exception = $e")
        }
    }
}
