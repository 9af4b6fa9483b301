/*
 * Wraps an AccountPickerView in a wide Alert built on a context themed with Theme_LilithSDK. It
 * forwards show, hide, dismiss and the showing state to that alert, and exposes the view's current
 * selection.
 */
package com.galnotra.sdk.account.ui.view

import android.content.Context
import android.view.ContextThemeWrapper
import com.galnotra.sdk.base.model.AutoLoginUser
import com.galnotra.sdk.base.ui.Alert
import com.galnotra.sdk.biz.account_ui.R

class AccountPicker(
    context: Context,
    val users: List<AutoLoginUser>,
    alertBuilder: (Alert.Builder, AccountPicker) -> Alert = { it, _ -> it.create() },
) {
    private val themedContext = ContextThemeWrapper(context, R.style.Theme_LilithSDK)
    private val pickerView = AccountPickerView(themedContext, users)

    // The alertBuilder hook receives the prepared builder and this picker, and returns the alert
    // that is created.
    private val alert = alertBuilder(
        Alert.Builder(themedContext)
            .setWide(true)
            .setView(pickerView.view),
        this
    )

    fun getSelectedUser() = pickerView.selectedUser
    fun show() = alert.show()
    fun hide() = alert.hide()
    fun dismiss() = alert.dismiss()
    fun isShowing() = alert.isShowing

}
