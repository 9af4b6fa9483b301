/*
 * One-method callback taking nothing and returning nothing, so a lambda fits.
 */
package com.galnotra.sdk;

public interface Action {
    void invoke();
}
