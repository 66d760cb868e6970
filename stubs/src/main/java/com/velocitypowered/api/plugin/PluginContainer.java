// Stand-in for Velocity API's PluginContainer (the Velocity API is in no reachable registry).
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginContainer {
    PluginDescription getDescription();

    default Optional<?> getInstance() {
        return Optional.empty();
    }
}
