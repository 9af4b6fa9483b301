package com.galnotra.sdk.base.model;

import java.io.Serializable;

/**
 * The game role the player is on, as the game reports it.
 */
public class RoleInfo implements Serializable {
    public String roleId;
    public String roleName;
    public String serverId;
}
