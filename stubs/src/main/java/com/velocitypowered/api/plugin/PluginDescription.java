// Stand-in for Velocity API's PluginDescription (the Velocity API is in no reachable registry).
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginDescription {
    String getId();

    default Optional<String> getName() {
        return Optional.empty();
    }

    default Optional<String> getVersion() {
        return Optional.empty();
    }
}
