/*
 * Two publisher kinds, each holding an int code from PublisherValues: TYPE_LILITH is 0 and
 * TYPE_FARLIGHT is 1, read through type.
 */
package com.galnotra.sdk.common.constant;

import java.io.Serializable;

public enum PublisherType implements Serializable {
    TYPE_LILITH(PublisherValues.PRIMARY),
    TYPE_FARLIGHT(PublisherValues.SECONDARY);

    public final int type;

    PublisherType(int type) {
        this.type = type;
    }

    public static interface PublisherValues {
        public static final int PRIMARY = 0;
        public static final int SECONDARY = 1;
    }
}
