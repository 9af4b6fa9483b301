// Stand-in for React Native's native module interface: what a ReactPackage hands the runtime; JS would reach it under getName().
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
