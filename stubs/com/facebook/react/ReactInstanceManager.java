// Stand-in for React Native's instance manager: no JS runtime runs on the JVM; it only hands out the builder the bundle loader fills in.
package com.facebook.react;

public class ReactInstanceManager {

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }
}
