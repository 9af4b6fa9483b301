/*
 * Makes a scan-to-pay order in two server rounds and reads an order's pay result, turning each
 * handler's asynchronous answer into exactly one callback call. createScanToPayOrder first runs
 * the amount pre-check, and only a pass chains into preCreate, which asks for the QR code and
 * order number. queryScanToPayResult is a single round. Each call builds its observer on
 * SDKRuntime before firing its handler, so the answer cannot arrive before anyone listens. Server
 * failures pass their errCode through unchanged, while local checks answer with
 * TppServiceErrorCode values.
 */
package com.galnotra.sdk.payment.tpp

import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.common.constant.PayType
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.ValueHolderTask
import com.galnotra.sdk.core.async.callError
import com.galnotra.sdk.core.async.callSuccess
import com.galnotra.sdk.core.async.onMainThread
import com.galnotra.sdk.payment.tpp.internal.handler.PayOrderStatusHandler
import com.galnotra.sdk.payment.tpp.internal.handler.PayPreCheckHandler
import com.galnotra.sdk.payment.tpp.internal.handler.PayPreScanHandler
import com.galnotra.sdk.payment.tpp.internal.observer.PayOrderStatusObserver
import com.galnotra.sdk.payment.tpp.internal.observer.PreCheckObserver
import com.galnotra.sdk.payment.tpp.internal.observer.PreScanObserver
import org.json.JSONObject
import java.util.UUID

/**
 * Runs scan-to-pay through the tpp handlers; each request's observer knows its answer by the
 * request id it put in the params, and leaves once answered.
 */
internal class TppServiceImpl : TppService {
    /**
     * The handlers are shared by all requests of this instance; concurrent requests are told apart
     * only by the request id in their params.
     */
    private val tag = "TppServiceImpl"
    private val preCheckHandler = PayPreCheckHandler()
    private val preScanHandler = PayPreScanHandler()
    private val orderStatusHandler = PayOrderStatusHandler()

    override fun createScanToPayOrder(
        request: TppPaymentRequest?,
        callback: ResultCallback<TppScanToPayOrder, Unit?>?
    ): Task {
        // Answers go through the callback this task holds, wrapped by onMainThread, rather than
        // through the raw callback.
        val task = ValueHolderTask(callback?.onMainThread())
        if (request == null || callback == null) {
            // With a null request but a live callback, the error goes to the raw callback
            // directly, not through the task's wrapped one.
            callback?.callError(TppServiceErrorCode.TPP_PARAMS_NULL, "", Unit)
            return task
        }
        // A fresh id per call, so two orders in flight never take each other's answers.
        val requestId = UUID.randomUUID().toString()
        SDKRuntime.getInstance().addObserver(object : PreCheckObserver() {
            override fun onSuccess(parameters: MutableMap<String, String>?, obj: JSONObject?) {
                // Observers receive every pre-check answer, so one for another request is ignored
                // and this observer stays registered.
                if (parameters?.get(KEY_REQUEST_ID) != requestId) return
                SDKRuntime.getInstance().deleteObserver(this)
                // A null body gives a null optInt, which falls to else: no body means
                // PAY_PRE_CHECK_UNKNOWN; forbidden 2, for example, means
                // PAY_PRE_CHECK_SINGLE_AMOUNT_FORBIDDEN.
                when (obj?.optInt("forbidden")) {
                    0 -> preCreate(request, requestId, task)
                    1 -> task.value?.callError(TppServiceErrorCode.PAY_PRE_CHECK_TOTAL_AMOUNT_FORBIDDEN, "", Unit)
                    2 -> task.value?.callError(TppServiceErrorCode.PAY_PRE_CHECK_SINGLE_AMOUNT_FORBIDDEN, "", Unit)
                    else -> task.value?.callError(TppServiceErrorCode.PAY_PRE_CHECK_UNKNOWN, "", Unit)
                }
            }

            override fun onFail(parameters: MutableMap<String, String>?, errCode: Int) {
                // A failure whose params are null cannot be matched, so every waiting observer
                // takes it as its own.
                if (parameters != null && parameters[KEY_REQUEST_ID] != requestId) return
                SDKRuntime.getInstance().deleteObserver(this)
                task.value?.callError(errCode, "", Unit)
            }
        })
        preCheckHandler.preCheck(request.value, request.type, hashMapOf(KEY_REQUEST_ID to requestId))
        return task
    }

    private fun preCreate(request: TppPaymentRequest, requestId: String, task: ValueHolderTask<ResultCallback<TppScanToPayOrder, Unit?>>) {
        // Missing optional fields go out as empty strings, and the currency defaults to "CNY".
        val params = hashMapOf(
            KEY_REQUEST_ID to requestId,
            "pay_name" to (request.name ?: ""),
            "pay_desc" to (request.desc ?: ""),
            "pay_value" to request.value.toString(),
            "pay_currency" to (request.currency ?: "CNY"),
            "context" to (request.ext ?: ""),
            "notify_area" to (request.notifyArea ?: ""),
            "goods_id" to (request.goodsId ?: "")
        )
        SDKRuntime.getInstance().addObserver(object : PreScanObserver() {
            override fun onSuccess(paramters: MutableMap<String, String>?, body: JSONObject?) {
                if (paramters?.get(KEY_REQUEST_ID) != requestId) return
                SDKRuntime.getInstance().deleteObserver(this)
                val qrCode = body?.optString("qr_code").orEmpty()
                val orderNo = body?.optString("order_no").orEmpty()
                // Both the QR code and the order number are needed to pay and to query later, so a
                // body lacking either is an error.
                if (qrCode.isEmpty() || orderNo.isEmpty()) {
                    task.value?.callError(TppServiceErrorCode.PAY_SCAN_ORDER_CHECK_EXCEPTION, "", Unit)
                } else {
                    // A missing ttl reads as 0 through optLong, as does a null body.
                    task.value?.callSuccess(TppScanToPayOrder(qrCode, orderNo, body?.optLong("ttl") ?: 0L))
                }
            }

            override fun onFail(paramters: MutableMap<String, String>?, errCode: Int) {
                if (paramters != null && paramters[KEY_REQUEST_ID] != requestId) return
                SDKRuntime.getInstance().deleteObserver(this)
                task.value?.callError(errCode, "", Unit)
            }
        })
        LLog.d(tag, "precreate ${request.type} ${request.value}")
        preScanHandler.preCreateScan(params, request.type.payType)
    }

    override fun queryScanToPayResult(
        order: TppScanToPayOrder?,
        callback: ResultCallback<TppPayResult, Unit?>?
    ): Task {
        val task = ValueHolderTask(callback?.onMainThread())
        if (order == null || callback == null) {
            callback?.callError(TppServiceErrorCode.TPP_PARAMS_NULL, "", Unit)
            return task
        }
        val requestId = UUID.randomUUID().toString()
        SDKRuntime.getInstance().addObserver(object : PayOrderStatusObserver() {
            override fun onSuccess(paramters: MutableMap<String, String>?, body: JSONObject?) {
                // Same id matching as the pre-check observer: answers for other queries are
                // skipped.
                if (paramters?.get(KEY_REQUEST_ID) != requestId) return
                SDKRuntime.getInstance().deleteObserver(this)
                // Only pay_status 1 counts as paid; any other value, or no body, is the unpaid
                // result.
                val paid = body?.optInt("pay_status") == 1
                // With no body, -1 is what gets parsed, but the type is used only when paid.
                val payType = PayType.parseValue(body?.optInt("pay_type") ?: -1)
                task.value?.callSuccess(
                    if (paid) TppPayResult(body?.optInt("total_fee") ?: 0, payType) else TppPayResult(0, null)
                )
            }

            override fun onFail(paramters: MutableMap<String, String>?, errCode: Int) {
                if (paramters != null && paramters[KEY_REQUEST_ID] != requestId) return
                SDKRuntime.getInstance().deleteObserver(this)
                task.value?.callError(errCode, "", Unit)
            }
        })
        // Only the order number goes to the server; the QR code and ttl are not needed for the
        // query.
        orderStatusHandler.sendPayOrderStatus(order.orderNo, hashMapOf(KEY_REQUEST_ID to requestId))
        return task
    }

    companion object {
        /**
         * The params key each request writes its id under, and that its observer reads back to
         * match the answer.
         */
        const val KEY_REQUEST_ID = "request_id"
    }
}
