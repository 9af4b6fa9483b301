/*
 * Interface for a channel that exposes a name and an int code.
 */
package com.galnotra.sdk;

public interface ChannelInfo {
    String getName();

    int getCode();
}
