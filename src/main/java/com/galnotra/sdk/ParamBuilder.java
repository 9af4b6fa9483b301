/*
 * Chainable builder for string, long and flag values, finished by apply.
 */
package com.galnotra.sdk;

public interface ParamBuilder {

    ParamBuilder putString(String key,String value);


    ParamBuilder putLong(String key,long value);

    ParamBuilder setFlag(boolean value);

    void apply();
}
