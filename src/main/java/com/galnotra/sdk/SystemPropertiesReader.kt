/*
 * Looks up the hidden android.os.SystemProperties.get(String) once, lazily, by reflection, and
 * uses it to read system properties by name.
 */
package com.galnotra.sdk

import java.lang.reflect.Method

object SystemPropertiesReader {
    private val methodHolder = lazy<Method?> {
        try {
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod(
                "get",
                String::class.java
            )
            method
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Returns null if the lookup failed or the result is not a String. Exceptions from invoke are
     * not caught.
     */
    @JvmStatic
    fun getSystemProperty(name: String): String? {
        val get = systemPropertyMethod ?: return null
        return get.invoke(null, name) as? String
    }

    @JvmStatic
    val systemPropertyMethod: Method?
        get() = methodHolder.value
}
