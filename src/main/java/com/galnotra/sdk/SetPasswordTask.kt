/*
 * Sets an account password in two requests: verify the code, then submit the reset with the token
 * that verification returned. setPassword checks the input and stores the account, password and
 * callback. requestVerifyCode registers the verify observer and sends the code through handler 16.
 * On a 307 success that observer keeps the token, and submitReset registers the reset observer and
 * sends through handler 5. Every error path reports through the stored callback.
 */
package com.galnotra.sdk

import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.common.util.ParamsUtils
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.ValueHolderTask
import com.galnotra.sdk.core.async.callError
import com.galnotra.sdk.core.async.callSuccess
import org.json.JSONObject

class SetPasswordTask : CallbackTask<Unit, Unit>() {

    /**
     * setPassword fills account and password, and the verify observer fills token; submitReset
     * reads all three.
     */
    private var account: String? = null
    private var token: String? = null
    private var password: String? = null

    /**
     * Each observer acts only on the answer to its own request (307 verify, 308 reset) and then
     * removes itself, so it handles one response; other answers pass it by.
     */
    private val verifyCodeObserver = object : JsonResultDispatcher() {
        override fun onFailure(status: Int, errCode: Int, errMsgMap: Map<String, String>?, resultJson: JSONObject?) {
            if (status == 307) {
                LLog.re(TAG, "set pass fail, because of verify code fail, errCode = $errCode")
                SDKRuntime.getInstance().deleteObserver(this)
                getCallback()?.callError(errCode, "code verify fail", Unit)
            }
        }

        override fun onSuccess(status: Int, errCode: Int, errMsgMap: Map<String, String>?, resultJson: JSONObject?) {
            try {
                if (status == 307) {
                    SDKRuntime.getInstance().deleteObserver(this)
                    // getString throws if "token" is absent; the catch below then reports the
                    // failure to the callback.
                    token = resultJson?.getString("token")
                    submitReset()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                getCallback()?.callError(errCode, "code verify response invalid", Unit)
            }
        }
    }

    private val resetPassObserver = object : ResponseObserver() {
        override fun onFailure(status: Int, errCode: Int, errMsgMap: Map<String, String>?) {
            if (status != 308) return
            LLog.re(TAG, "set pass fail, errCode = $errCode")
            SDKRuntime.getInstance().deleteObserver(this)
            getCallback()?.callError(errCode, "", Unit)
        }

        override fun onSuccess(status: Int, errCode: Int, jsonMap: Map<String, String>?) {
            if (status != 308) return
            // Reset pass success
            SDKRuntime.getInstance().deleteObserver(this)
            getCallback()?.callSuccess(Unit)

            // modify hasPass status
            val session = SDKRuntime.getInstance().getManager(0) as UserSession
            session.getUser()?.let { it.userInfo.setHasPass(true) }
        }
    }

    fun setPassword(account: String?, verifyCode: String?, password: String?, callback: ResultCallback<Unit, Unit>?): Task {
        // The returned task wraps the callback; with a null callback nothing is checked or sent.
        return ValueHolderTask(callback).also {
            if (callback == null) return@also
            setCallback(callback)
            // Checks run in the order account, password, code, so only the first failing one is
            // reported; for example, an account without '@' gives 40000006 even when the code is
            // blank.
            if (account.isNullOrBlank() || !account.contains("@")) {
                callback.callError(40000006, "", Unit)
                return@also
            }
            if (!ParamsUtils.isValidPassword(password)) {
                callback.callError(40000007, "", Unit)
                return@also
            }
            if (verifyCode.isNullOrBlank()) {
                callback.callError(40000008, "", Unit)
                return@also
            }
            this.account = account
            this.password = password
            requestVerifyCode(account, verifyCode)
        }
    }

    private fun requestVerifyCode(account: String, code: String) {
        // Repeats the account and code checks on its own arguments before any observer is
        // registered.
        if (account.isBlank() || !account.contains("@")) {
            getCallback()?.callError(40000006, "account is invalid", Unit)
            return
        }
        if (code.isBlank()) {
            getCallback()?.callError(10021002, "code is invalid", Unit)
            return
        }

        // The observer is registered before the request is sent, so it is already listening when
        // the code is submitted.
        SDKRuntime.getInstance().addObserver(verifyCodeObserver, 0)
        (SDKRuntime.getInstance().getHandler(16) as VerifyCodeHandler)
                .submitVerifyCode(account, 0, code)
    }

    private fun submitReset() {
        // Same order as the verify step: listen for 308 first, then send the account, token and
        // password.
        SDKRuntime.getInstance().addObserver(resetPassObserver, 0)
        (SDKRuntime.getInstance().getHandler(5) as AccountRequestSender)
                .requestPasswordCheck(account, 0, token, password)
    }

    companion object {
        const val TAG = "SetPassHandler"
    }
}
