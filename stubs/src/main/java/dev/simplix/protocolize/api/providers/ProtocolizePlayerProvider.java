// Stand-in for Protocolize's ProtocolizePlayerProvider.
package dev.simplix.protocolize.api.providers;

import dev.simplix.protocolize.api.player.ProtocolizePlayer;

import java.util.UUID;

public interface ProtocolizePlayerProvider {
    ProtocolizePlayer player(UUID uniqueId);
}
