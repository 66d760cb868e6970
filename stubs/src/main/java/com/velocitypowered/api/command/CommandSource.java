// Stand-in for Velocity API's CommandSource (the Velocity API is in no reachable registry).
package com.velocitypowered.api.command;

import com.velocitypowered.api.permission.PermissionSubject;
import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience, PermissionSubject {
}
