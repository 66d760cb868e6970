// Stand-in for Protocolize's PacketListenerProvider.
package dev.simplix.protocolize.api.providers;

import dev.simplix.protocolize.api.listener.AbstractPacketListener;

public interface PacketListenerProvider {
    void registerListener(AbstractPacketListener<?> listener);
}
