/*
 * Argument-free callbacks for the create and destroy steps.
 */
package com.galnotra.sdk;

public interface LifecycleListener {
    void onCreate();

    void onDestroy();
}
