package com.galnotra.sdk.compliance.identify.interfaces;

/**
 * What a real-name check needs at least: the player's name and identity number.
 */
public interface IIdentifyParams {
    String getName();

    String getIdNumber();
}
