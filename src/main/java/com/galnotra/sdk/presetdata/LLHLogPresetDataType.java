package com.galnotra.sdk.presetdata;

/**
 * The sets of fields the game presets for the log service: its tags and the common fields.
 */
public enum LLHLogPresetDataType {
    SLS_TAG, SLS_COMMON
}
