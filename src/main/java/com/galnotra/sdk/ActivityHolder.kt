/*
 * Holds a value of type T beside an Activity kept only by soft reference, so activity can return
 * null once that Activity is collected.
 */
package com.galnotra.sdk

import android.app.Activity
import java.lang.ref.SoftReference

open class ActivityHolder<T> {
    @JvmField
    var activityRef: SoftReference<Activity>? = null

    @JvmField
    var value: T? = null

    val activity: Activity?
        get() = activityRef?.get()

    fun setActivity(activity: Activity) {
        this.activityRef = SoftReference(activity)
    }

    fun setValue(v: T) {
        this.value = v
    }

    fun getValue(): T? {
        return value
    }
}
