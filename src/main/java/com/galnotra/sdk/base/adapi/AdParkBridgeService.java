package com.galnotra.sdk.base.adapi;

/**
 * The ad SDK's bridge, when the game has it (ServiceManager).
 */
public interface AdParkBridgeService {
    String getAdVersion();
}
