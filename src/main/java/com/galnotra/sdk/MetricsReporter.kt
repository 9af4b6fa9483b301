/*
 * Builds named metric events through a fluent builder that collects long and string properties,
 * then on apply logs them and sends them as one JSON string to the runtime's reporter center.
 */
package com.galnotra.sdk

import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.common.util.LLog
import org.json.JSONObject

internal object MetricsReporter {

    fun createEvent(name: String): ParamBuilder {
        return MetricsEventBuilder(name, this)
    }

    class MetricsEventBuilder(val name: String, private val owner: MetricsReporter?) : ParamBuilder {
        private val props = mutableMapOf<String, Any>()
        /**
         * Defaults to true, so events go to the error log store unless setFlag(false) is called.
         */
        private var errorLog = true

        override fun putLong(key: String, value: Long): ParamBuilder {
            props[key] = value
            return this
        }

        override fun putString(key: String, value: String): ParamBuilder {
            props[key] = value
            return this
        }

        override fun setFlag(toErrorLog: Boolean): ParamBuilder {
            errorLog = toErrorLog
            return this
        }

        override fun apply() {
            // With a null owner apply does nothing; createEvent always passes this object, so
            // events built there are reported.
            owner?.report(name, props, errorLog)
        }
    }

    fun report(event: String, props: Map<String, Any>, toErrorLogStore: Boolean) {
        LLog.d(TAG, "report event: $event, props: $props, toErrorLogStore: $toErrorLogStore")
        SDKRuntime.getInstance().getReporterCenter().report(event, 0, JSONObject(props).toString(), toErrorLogStore)
    }

    const val TAG = "MetricsReporter"
}
