/*
 * Implements a login strategy with no view of its own that finishes login through a PaymentChannel
 * supplied beforehand. doPreLogin registers a ResultCallback2 on that channel, and each callback
 * method becomes an onLoginFinished call with a success flag and code, plus a toast on failure.
 * The shared loginInfo map gets credentials only on the success path.
 */
package com.galnotra.sdk.account.login.mno

import android.app.Activity
import android.view.View
import android.widget.Toast
import com.galnotra.sdk.PaymentChannel
import com.galnotra.sdk.ResultCallback2
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.widget.CommonToast

class MnoLoginStrategy : BaseLoginStrategy {

    private var authManager: PaymentChannel? = null;

    constructor(
         activity: Activity?,
         type: LoginType,
         listener: BaseLoginStrategy.LoginListener?
    ) : super(activity, type, listener)

    private fun showUserCancelToast() {
        val activity = activity ?: return
        CommonToast.makeCommonText(activity, "用户取消获取本机号码的授权", Toast.LENGTH_SHORT).show()
    }

    private fun showAuthFailToast() {
        val activity = activity ?: return
        CommonToast.makeCommonText(activity, "免验证码授权失败", Toast.LENGTH_SHORT).show()
    }

    override fun createLoginView(id: Int): View? {
        return null
    }

    /**
     * With no channel it fails at once with -22. Otherwise it only registers the callback, so the
     * outcome is reported later, when the channel invokes one of its methods.
     */
    override fun doPreLogin(loginInfo: MutableMap<String, String>) {
        val manager = authManager
        if (manager == null) {
            onLoginFinished(false, -22, loginInfo);
            showAuthFailToast();
        } else {
            manager.setCallback(object : ResultCallback2 {

                override fun onComplete() {
                    onLoginFinished(false, -20, loginInfo)
                    showUserCancelToast()
                }

                // This is the only success path: the received token is stored as pass with an
                // empty player_id before success is reported with code 0.
                override fun onError(token: String) {
                    loginInfo["player_id"] = ""
                    loginInfo["pass"] = token
                    loginInfo["auth_type"] = type.authType.toString()
                    loginInfo["login_mode"] = "2"
                    onLoginFinished(true, 0, loginInfo)
                }

                override fun onResult(result: Boolean) {
                    // A true result reports nothing and leaves the outcome to another callback
                    // method.
                    if (result) {
                        return
                    } else {
                        onLoginFinished(false, 10027002, loginInfo)
                        showAuthFailToast()
                    }
                }

                override fun onCancel() {
                    onLoginFinished(false, 10027003, loginInfo)
                    showAuthFailToast()
                }
            })
        }
    }

    /**
     * Must be called before doPreLogin, or login fails with -22.
     */
    fun setAuthManager(authManager: PaymentChannel?) {
        this.authManager = authManager
    }

}
