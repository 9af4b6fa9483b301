package com.galnotra.sdk.payment.iap

import android.app.Activity
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task

/**
 * In-app purchases through the store: buy a product, query product details, consume delivered
 * goods and sync unfinished purchases.
 */
interface IapService {
    fun consumeGoods(productIds: List<String>?, exts: List<String>?)

    fun launchPurchaseFlowAsync(
        activity: Activity?,
        request: IapPurchaseRequest?,
        callback: ResultCallback<IapPayResult, Unit?>?
    ): Task

    fun queryProductDetailsAsync(
        productType: IapProductType?,
        productIds: List<String>?,
        callback: ResultCallback<List<IapProductDetail>, Unit?>?
    ): Task

    fun syncPurchasesAsync()
}
