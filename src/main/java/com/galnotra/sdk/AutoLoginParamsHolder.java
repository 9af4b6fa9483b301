/*
 * Holds one process-wide store of auto-login parameters, built once at class load from a factory
 * and the registered items and returned by a static getter.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.account.interfaces.bean.AutoLoginParams;

public final class AutoLoginParamsHolder {
    public static final ItemStore<AutoLoginParams> autoLoginParams = new ItemStore<>(AutoLoginParamsFactory.INSTANCE, ItemRegistry.getItems());

    public static final ItemStore<AutoLoginParams> getAutoLoginParams() {
        return autoLoginParams;
    }
}
