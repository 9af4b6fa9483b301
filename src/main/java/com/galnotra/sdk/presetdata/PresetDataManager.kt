package com.galnotra.sdk.presetdata

import java.util.concurrent.ConcurrentHashMap

/**
 * Fields the game sets once and the SDK adds to what it sends, by kind.
 */
object PresetDataManager {

    private val data = ConcurrentHashMap<LLHLogPresetDataType, Map<String, String>>()

    fun setPresetData(type: LLHLogPresetDataType, values: Map<String, String>) {
        data[type] = HashMap(values)
    }

    fun getPresetData(type: LLHLogPresetDataType): Map<String, String> = data[type] ?: emptyMap()
}
