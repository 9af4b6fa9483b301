/*
 * A BaseResult that holds one value, fixed when it is constructed and readable through getValue.
 */
package com.galnotra.sdk;

public final class ValueResult<T> extends BaseResult<T> {
    public final T value;

    public ValueResult(T value) {
        super((BaseResult) null);
        this.value = value;
    }

    public final T getValue() {
        return this.value;
    }
}
