// Stand-in for Velocity API's CommandManager (the Velocity API is in no reachable registry).
package com.velocitypowered.api.command;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}
