package com.galnotra.sdk

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.galnotra.sdk.base.SDKRuntime

/**
 * The accounts that logged in on this device (LoginRecord, newest first) and the current one,
 * kept across runs.
 */
object AccountManager {
    const val SP_KEY_RECORDS = "lilith_sdk_login_records"
    const val SP_NAME = "com.galnotra.lilithsdk.accounts"
    const val KEY_CURRENT_UID = "current_uid"

    private var records: ArrayList<LoginRecord>? = null

    @Synchronized
    @Suppress("UNCHECKED_CAST")
    private fun records(): ArrayList<LoginRecord> {
        return records ?: ((HexUtils.readObject(context(), SP_KEY_RECORDS) as? ArrayList<LoginRecord>) ?: ArrayList())
            .also { records = it }
    }

    private fun context(): Context = SDKRuntime.getInstance().applicationContext

    @JvmStatic
    fun getAccounts(): List<LoginRecord> = ArrayList(records())

    @JvmStatic
    fun getLoginRecord(uid: Long?): LoginRecord? = records().firstOrNull { it.uid == uid }

    /**
     * Puts the record first, in place of the user's older one.
     */
    @Synchronized
    @JvmStatic
    fun saveRecord(record: LoginRecord) {
        val list = records()
        list.removeAll { it.uid == record.uid }
        list.add(0, record)
    }

    @JvmStatic
    fun updateToken(uid: Long, token: String?) {
        getLoginRecord(uid)?.let {
            it.setToken(token)
            persist()
        }
    }

    @JvmStatic
    fun setCurrentUid(uid: Long) {
        context().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putLong(KEY_CURRENT_UID, uid).apply()
    }

    @JvmStatic
    fun getCurrentAccount(): LoginRecord? =
        getLoginRecord(context().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getLong(KEY_CURRENT_UID, 0L))

    @Synchronized
    @JvmStatic
    fun persist() {
        HexUtils.saveObject(context(), SP_KEY_RECORDS, ArrayList(records()))
    }

    /**
     * What the user did in the saved-account picker.
     */
    interface LoginCallback {
        fun onNewAccount()

        fun onAccountSelected(record: LoginRecord)

        /**
         * Confirmed with no saved account to pick.
         */
        fun onSwitchAccount()
    }

    /**
     * The saved-account picker (SelectedAccountDialog) with msg as title: confirm logs the picked
     * account in, the other button asks for a new account.
     */
    @JvmStatic
    fun showAccountDialog(activity: Activity, msg: String?, closable: Boolean, callback: LoginCallback): SelectedAccountDialog {
        val dialog = SelectedAccountDialog(activity, ArrayList(records()))
        dialog.setTitleText(msg).setCloseVisible(closable)
            .setCancelButton(activity.getString(R.string.lilith_sdk_new_login_account)) {
                dialog.dismiss()
                callback.onNewAccount()
            }
            .setConfirmButton(activity.getString(R.string.lilith_sdk_new_confirm)) { record ->
                dialog.dismiss()
                if (record != null) callback.onAccountSelected(record) else callback.onSwitchAccount()
            }
        return dialog.show()
    }

    /**
     * Shows a saved account as its name (or uid) and the icon of its login type.
     */
    @JvmStatic
    fun bindAccountInfo(context: Context, iconView: ImageView?, nameView: TextView?, record: LoginRecord?) {
        if (record == null) return
        nameView?.text = record.getName() ?: record.uid.toString()
        val key = when (record.getLoginType()) {
            com.galnotra.sdk.common.constant.LoginType.TYPE_FACEBOOK_LOGIN -> "lilith_sdk_sp_uiless_new_use_facebook"
            com.galnotra.sdk.common.constant.LoginType.TYPE_GOOGLE_LOGIN -> "lilith_sdk_sp_uiless_new_use_google"
            com.galnotra.sdk.common.constant.LoginType.TYPE_TWITTER_LOGIN -> "lilith_sdk_sp_uiless_icon_twitter"
            com.galnotra.sdk.common.constant.LoginType.TYPE_STEAM_LOGIN -> "lilith_sdk_sp_uiless_icon_steam"
            com.galnotra.sdk.common.constant.LoginType.TYPE_TIKTOK_LOGIN -> "lilith_sdk_sp_uiless_new_use_tiktok"
            else -> "lilith_sdk_common_border"
        }
        iconView?.setImageResource(context.resources.getIdentifier(key, "drawable", context.packageName))
    }
}
