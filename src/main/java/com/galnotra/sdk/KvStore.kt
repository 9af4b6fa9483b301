/*
 * Keeps strings in a named SharedPreferences file and can attach a write time so that values
 * expire. putStringWithTimestamp stores the value together with key + ".__updatedAt" holding the
 * current millis. getStringIfFresh deletes both entries before reading once they are older than
 * ttl. Two shared stores, default and cache, are created in the companion.
 */
package com.galnotra.sdk

import android.content.Context
import android.content.SharedPreferences
import com.galnotra.sdk.base.SDKRuntime

class KvStore(val name: String) {


    /**
     * Resolved on first access, so SDKRuntime must already hold an application context. The file
     * name is kvPrefix plus name, e.g. "com.galnotra.sdk.kv.cache".
     */
    private val preferences: SharedPreferences by lazy {
        SDKRuntime.getInstance()
            .applicationContext
            .getSharedPreferences(kvPrefix + this.name , Context.MODE_PRIVATE)
    }


    private fun putUpdatedAt(editor: SharedPreferences.Editor, key: String): SharedPreferences.Editor {
        return editor.putLong(key + updatedAtSuffix, System.currentTimeMillis())
    }

    /**
     * A missing timestamp (-1) never expires. For example, with updatedAt=1000, ttl=500 and
     * now=1600, 1500 < 1600, so both keys are removed and the following read returns the default.
     */
    private fun removeIfExpired(preferences: SharedPreferences, key: String, ttl: Long): SharedPreferences {
        val updatedAt = preferences.getLong(key + updatedAtSuffix, -1L)
        if (updatedAt > 0L &&
            updatedAt + ttl < System.currentTimeMillis()
        ) {
            preferences
                .edit()
                .remove(key)
                .remove(key + updatedAtSuffix)
                .apply()
        }

        return preferences
    }


    fun getString2(key: String, default: String?) : String?{
        return preferences.getString(key, default)
    }

    fun getStringIfFresh(key: String, defaultValue: String?, ttl: Long): String? {
        return removeIfExpired(preferences, key, ttl).getString(key, defaultValue)
    }

    /**
     * Leaves the key's updatedAt entry in place.
     */
    fun remove2(key: String) {
        preferences.edit().remove(key).apply()
    }

    /**
     * Does not touch the timestamp. A value rewritten here after putStringWithTimestamp keeps the
     * earlier write time for getStringIfFresh.
     */
    fun putString2(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    fun putStringWithTimestamp(key: String, value: String?) {
        putUpdatedAt(preferences.edit().putString(key, value), key).apply();
    }

    companion object {
        const val kvPrefix: String = "com.galnotra.sdk.kv."
        const val updatedAtSuffix: String = ".__updatedAt"

        /**
         * Safe to create early because the preferences are resolved lazily, on first access.
         */
        val defaultStore = KvStore("default")
        val cacheStore = KvStore("cache")
    }


}
