// Stand-in for Protocolize's ProtocolizePlayer.
package dev.simplix.protocolize.api.player;

import java.util.UUID;

public interface ProtocolizePlayer {
    UUID uniqueId();

    void sendPacket(Object packet);

    <T> T handle();
}
