// Stand-in for Velocity API's CommandMeta (the Velocity API is in no reachable registry).
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {
    Collection<String> getAliases();

    Object getPlugin();

    interface Builder {
        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
