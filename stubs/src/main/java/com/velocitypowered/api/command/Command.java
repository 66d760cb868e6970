// Stand-in for Velocity API's Command (the Velocity API is in no reachable registry).
package com.velocitypowered.api.command;

public interface Command {
}
