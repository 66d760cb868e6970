// Stand-in for Velocity API's PermissionSubject (the Velocity API is in no reachable registry).
package com.velocitypowered.api.permission;

public interface PermissionSubject {
    boolean hasPermission(String permission);
}
