/*
 * Turns a callback-driven account bind into a suspending call. handle registers a response
 * observer with SDKRuntime and then starts the bind through the BindHandler returned by
 * getHandler(1), choosing the method from the request's login type. The coroutine resumes with a
 * BindResult on success or a GeneralException on failure. The observer is removed on success, on
 * failure, on an unsupported type and on cancellation. The chain is read only for its context, and
 * no next handler is invoked.
 */
package com.galnotra.sdk

import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.core.async.GeneralException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

internal class BindAccountAction : SuspendHandler<BindRequest, BindResult, AuthContext> {

    /**
     * Each callback deletes the observer before resuming, so the observer does not stay registered
     * after the coroutine has resumed.
     */
    private fun createObserver(sink: Continuation<BindResult>): ThreadedUpdater {
        return object : ResponseCallback() {
            override fun onFailure(bindType: Int, extMap: MutableMap<String, String>, json: JSONObject) {
                SDKRuntime.getInstance().deleteObserver(this)
                // bindType becomes the exception's code, and the response JSON is attached to it.
                sink.resumeWithException(GeneralException(bindType, "bind failed", json))
            }

            override fun onSuccess(bindType: Int, extMap: MutableMap<String, String>, json: JSONObject) {
                SDKRuntime.getInstance().deleteObserver(this)
                sink.resume(BindResult())
            }
        }
    }


    override suspend fun handle(
        request: BindRequest,
        chain: InterceptorChain<BindRequest, BindResult, AuthContext>
    ): BindResult {
        return suspendCancellableCoroutine { sink ->
            val observer = createObserver(sink)
            // Registered before the bind call starts, so a response that arrives during that call
            // still reaches the observer.
            SDKRuntime.getInstance().addObserver(observer, 0)

            val loginType: LoginType = request.loginType
            val currentStragegy = chain.context.loginStrategy
            val bindHandler: BindHandler = SDKRuntime.getInstance().getHandler(1) as BindHandler

            if (loginType == LoginType.TYPE_EMAIL_LOGIN) {
                bindHandler.bindEmail(request.params, currentStragegy?.extraInfo)
            } else if (loginType == LoginType.TYPE_MOBILE_LOGIN) {
                bindHandler.bindMobile(request.params, currentStragegy?.extraInfo)
            } else if (loginType.isThirdParty()) {
                if (SDKRuntime.getInstance().isForeign())
                    bindHandler.bindThirdParty(request.params, currentStragegy?.extraInfo)
                else
                    bindHandler.bindMobile(request.params, currentStragegy?.extraInfo)
            } else {
                // No bind was started, so the observer is removed right away and the coroutine
                // fails with the login type in the message.
                SDKRuntime.getInstance().deleteObserver(observer)
                sink.resumeWithException(GeneralException(40000011, "invalid bind type: $loginType"))
            }

            sink.invokeOnCancellation { SDKRuntime.getInstance().deleteObserver(observer) }
        }
    }
}
