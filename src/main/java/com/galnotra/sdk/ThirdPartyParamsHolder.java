/*
 * Builds one ItemStore of ThirdPartyAccountParams at class load from the factory singleton and
 * registry items; getConfigs always returns it.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.account.interfaces.bean.ThirdPartyAccountParams;

public final class ThirdPartyParamsHolder {
    public static final ItemStore<ThirdPartyAccountParams> configs;

    public static final ItemStore<ThirdPartyAccountParams> getConfigs() {
        return configs;
    }

    static {
        ThirdPartyAccountParamsFactory factory = ThirdPartyAccountParamsFactory.INSTANCE;
        configs = new ItemStore<>(factory, ItemRegistry.getItems());
    }
}
