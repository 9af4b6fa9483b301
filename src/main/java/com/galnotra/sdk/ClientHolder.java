/*
 * Holds one Client, built eagerly at class load from two action objects.
 */
package com.galnotra.sdk;

public final class ClientHolder {
    public static final Client instance = new Client(new DefaultClientAction(), new BindAccountAction());

    public static final Client getInstance() {
        return instance;
    }
}
