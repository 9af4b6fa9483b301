package com.galnotra.sdk;

/**
 * The result of an SDK call: EmptyResult when it carries nothing, ValueResult when it carries a
 * value. The constructor's argument is not used (subclasses pass null).
 */
public abstract class BaseResult<T> {

    protected BaseResult(BaseResult<?> unused) {
    }
}
