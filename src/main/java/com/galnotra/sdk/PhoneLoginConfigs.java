/*
 * Builds one ItemStore of PhoneParams when the class loads, from the factory singleton and the
 * registry's items; getConfigs returns that same store.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.account.domestic.params.PhoneParams;

public final class PhoneLoginConfigs {
    public static final ItemStore<PhoneParams> configs;

    public static final ItemStore<PhoneParams> getConfigs() {
        return configs;
    }

    static {
        PhoneParamsFactory factory = PhoneParamsFactory.INSTANCE;
        configs = new ItemStore<>(factory, ItemRegistry.getItems());
    }
}
