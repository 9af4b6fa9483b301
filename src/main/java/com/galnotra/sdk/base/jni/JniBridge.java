package com.galnotra.sdk.base.jni;

/**
 * The bridge the game's native side reaches the SDK flavour through; each flavour sets its own
 * when it is initialised.
 */
public abstract class JniBridge {

    public static JniBridge instance;

    public static void setInstance(JniBridge bridge) {
        instance = bridge;
    }

    public static JniBridge getInstance() {
        return instance;
    }
}
