/*
 * Turns a checkbox and its label into a login agreement control. The label gets a sentence with
 * clickable links to the terms and privacy URLs from UserAgreementService, and tapping elsewhere
 * on the label toggles the checkbox. ensureAgreementChecked gates a login action behind the box
 * and asks the user to accept in an alert when it is unchecked.
 */
package com.galnotra.sdk.account.ui.view

import android.content.Context
import android.graphics.Color.TRANSPARENT
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.CheckBox
import android.widget.TextView
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.ConfigParmsInfo
import com.galnotra.sdk.base.ui.Alert
import com.galnotra.sdk.base.ui.text.LinkSpan
import com.galnotra.sdk.base.ui.view.doOnClick
import com.galnotra.sdk.biz.account_ui.R
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.compliance.useragreement.UserAgreementService

class LoginAgreement(val checkBox: CheckBox, textView: TextView) {

    private val userAgreementService by inject<UserAgreementService>()
    private val configParams: ConfigParmsInfo
        get() = SDKConfig.configParams

    init {
        val context = checkBox.context
        val builder = SpannableStringBuilder()
        val links = getUserAgreementLinks()
        if (SDKConfig.isPublication()) {
            builder.append("同意")
        } else {
            builder.append("我已阅读并同意")
        }
        // Separators depend on position: with the two links returned here, index 0 equals size - 2
        // and gets 及, while the last link gets nothing. A three-link list would get 、 after the
        // first link and 及 after the second.
        links.forEachIndexed { index, (name, link) ->
            builder.append("《$name》", LinkSpan(link), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            if (index < links.size - 2) {
                builder.append("、")
            } else if (index == links.size - 2) {
                builder.append("及")
            }
        }
        if (!SDKConfig.isPublication()){
            builder.append("，")
            builder.append(getSuffixText(context))
        }
        // LinkMovementMethod makes the LinkSpans respond to taps, and the transparent highlight
        // color hides the tap feedback.
        textView.movementMethod = LinkMovementMethod()
        textView.text = builder
        textView.highlightColor = TRANSPARENT
        textView.doOnClick { checkBox.performClick() }
    }

    fun getUserAgreementLinks(): List<Pair<String, String>> {
        val userAgreement = userAgreementService.getUserAgreement()
        // A missing agreement or an empty URL is only logged; both entries are still returned,
        // with an empty string for each missing URL.
        if (userAgreement == null || userAgreement.termUrl.isEmpty() || userAgreement.privacyUrl.isEmpty()) {
            LLog.e(TAG, "user agreement is null or empty: $userAgreement")
        }
        val userAgreementLink = userAgreement?.termUrl
        val privacyAgreementLink = userAgreement?.privacyUrl ?: ""
        return listOf(
            "用户协议" to (userAgreementLink ?: ""),
            "隐私条款" to privacyAgreementLink,
        )
    }

    fun getSuffixText(context : Context): String = buildString {
        append(when {
            // configParams is read from SDKConfig on each access, so the forbidden-login wording
            // follows the config at the time of the call.
            configParams.isForbiddenLoginOrRegister() -> context.getString(R.string.lilith_sdk_sp_uiless_domestic_login_content_forbidden)
            else -> context.getString(R.string.lilith_sdk_sp_uiless_domestic_login_content)
        })
        append('。')
    }

    fun ensureAgreementChecked(then: () -> Unit) {
        if (!checkBox.isChecked) {
            val context = checkBox.context
            Alert.Builder(context)
                .setCancelable(false)
                .setCloseButton(true)
                .setMessage(R.string.lilith_sdk_login_agreement_alert)
                .setPositiveButton(R.string.lilith_sdk_abroad_protocol_ok) { _, _ ->
                    checkBox.isChecked = true
                    // then runs only from the positive button, which also ticks the box, so a
                    // later call skips the alert.
                    then()
                }
                .show()
        } else {
            then()
        }
    }


    companion object {
        const val TAG = "LoginAgreement"
    }
}
