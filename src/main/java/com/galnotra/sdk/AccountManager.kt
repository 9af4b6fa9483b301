package com.galnotra.sdk

import android.content.Context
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
}
