/*
 * A BaseResult with no value, shared through INSTANCE.
 */
package com.galnotra.sdk;

public final class EmptyResult extends BaseResult {
    public static final EmptyResult INSTANCE = new EmptyResult();

    public EmptyResult() {
        super((BaseResult) null);
    }
}
