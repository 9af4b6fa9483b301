/*
 * Names three area kinds, each carrying its int code from AreaCodeValues (abroad 0, domestic 1,
 * Vietnam 2), which the type field exposes.
 */
package com.galnotra.sdk.common.constant;

import java.io.Serializable;

public enum AreaCodeType implements Serializable {
    TYPE_ABROAD(AreaCodeValues.ABROAD),
    TYPE_DOMESTIC(AreaCodeValues.DOMESTIC),
    TYPE_VIETNAM(AreaCodeValues.VIETNAM);

    public final int type;

    AreaCodeType(int type) {
        this.type = type;
    }

    public static interface AreaCodeValues {
        public static final int ABROAD = 0;
        public static final int DOMESTIC = 1;
        public static final int VIETNAM = 2;
    }
}
