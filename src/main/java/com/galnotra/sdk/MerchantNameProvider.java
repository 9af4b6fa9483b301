/*
 * Returns the merchant name from the app's string resources, read through the runtime's
 * application context.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.SDKRuntime;

public class MerchantNameProvider {
    public static String getMerchantName() {
        return SDKRuntime.getInstance().getApplicationContext().getString(
                R.string.lilith_sdk_abroad_merchant_name_lilith);
    }
}
