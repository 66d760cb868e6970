// Stand-in for Velocity API's PluginManager (the Velocity API is in no reachable registry).
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginManager {
    Optional<PluginContainer> fromInstance(Object instance);

    boolean isLoaded(String id);
}
