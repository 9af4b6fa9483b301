package com.galnotra.sdk.compliance.abuse;

/**
 * The server's "online_limit" answer to a heart beat.
 */
public enum HeartBeatType {
    TYPE_NORMAL, TYPE_GUEST_TIMEOUT, TYPE_CHILDREN_TIMEOUT, TYPE_CHILDREN_FORBIDDEN
}
