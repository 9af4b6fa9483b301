/*
 * Shows the user-agreement screen by starting an activity through an action inside the app's own
 * package, then suspends until the SDK reports the user's choice to an observer. showProtocolView
 * starts the activity first and only then registers the observer that waits for the answer.
 * showIfNotAccepted skips the screen when the stored status is already ACCEPTED. The caller gets
 * ACCEPTED or NOT_ACCEPTED, or a GeneralException if the screen exits abnormally.
 */
package com.galnotra.sdk.compliance.useragreement

import android.content.Context
import android.content.Intent
import com.galnotra.sdk.LilithSDK
import com.galnotra.sdk.SDKObserver
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.GeneralException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

object ProtocolUI {
    const val TAG = "ProtocolUI"

    /**
     * 用户从 协议界面 传回馈结果
     *
     */
    private suspend fun observeStatus(): UserAgreementStatus =
            suspendCancellableCoroutine<UserAgreementStatus> { cont ->
                val observer = object : SDKObserver() {

                    override fun onUpdate(cmd: Int, data: Array<Any?>) {
                        super.onUpdate(cmd, data)
                        // 协议界面异常退出
                        if (cmd == 56) {
                            // The observer removes itself before resuming, so no later update can
                            // reach it and resume the continuation a second time.
                            LilithSDK.getInstance().removeSDKObserver(this)
                            // An abnormal exit reaches the caller of showProtocolView as a thrown
                            // GeneralException with code 30990002, not as a status.
                            cont.resumeWithException(GeneralException(30990002,
                                    "protocol ui exit exceptionally"))
                        }
                    }

                    override fun userDoInProtocolView(confirm: Boolean) {
                        LilithSDK.getInstance().removeSDKObserver(this)
                        cont.resume(if (confirm) UserAgreementStatus.ACCEPTED else UserAgreementStatus.NOT_ACCEPTED)
                    }

                }

                LilithSDK.getInstance().addSDKObserver(observer)

                // If the waiting coroutine is cancelled, the observer is removed so it does not
                // stay registered with the SDK.
                cont.invokeOnCancellation {
                    LilithSDK.getInstance().removeSDKObserver(observer)
                }
            }

    /**
     * 显示协议界面
     *
     * @param context Context
     * @return UserAgreementStatus
     */
    suspend fun showProtocolView(context: Context): UserAgreementStatus {
        LLog.d(TAG, "showProtocolView")
        try {
            val intent = Intent()
            // Setting the package and the PROTOCOL_V2 action means the screen is only resolved
            // inside this app. NEW_TASK lets a Context that is not an activity start it.
            intent.setPackage(context.getPackageName())
            intent.setAction("com.galnotra.sdk.action.PROTOCOL_V2")
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            LLog.e(TAG, "showProtocolView error", e)
            // A failed launch is rethrown as a RuntimeException, so in that case the observer is
            // never registered.
            throw RuntimeException("showProtocolView error", e)
        }

        return observeStatus()

    }

    /**
     * 显示协议界面, 如果用户没有同意用户协议
     *
     * @param context Context
     * @return UserAgreementStatus
     */
    suspend fun showIfNotAccepted(context: Context): UserAgreementStatus {
        // The stored status comes from the suspend wrapper around the async check. Any status
        // other than ACCEPTED opens the screen and waits for the user's answer.
        val status = UserAgreementServiceFactory.getInstance().checkAgreementStatus(context);
        if (status == UserAgreementStatus.ACCEPTED) {
            return status;
        } else {
            return showProtocolView(context);
        }
    }
}
