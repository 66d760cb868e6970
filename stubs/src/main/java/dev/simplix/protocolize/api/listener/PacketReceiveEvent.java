// Stand-in for Protocolize's PacketReceiveEvent: a packet received from a player's connection.
package dev.simplix.protocolize.api.listener;

import dev.simplix.protocolize.api.player.ProtocolizePlayer;

public class PacketReceiveEvent<T> {
    private final ProtocolizePlayer player;
    private T packet;
    private boolean cancelled;

    /**
     * This stub drops the server argument; Protocolize's event keeps it.
     */
    public PacketReceiveEvent(ProtocolizePlayer player, Object server, T packet, boolean cancelled) {
        this.player = player;
        this.packet = packet;
        this.cancelled = cancelled;
    }

    public ProtocolizePlayer player() { return player; }
    public T packet() { return packet; }
    public PacketReceiveEvent<T> packet(T packet) { this.packet = packet; return this; }
    public boolean cancelled() { return cancelled; }
    public PacketReceiveEvent<T> cancelled(boolean cancelled) { this.cancelled = cancelled; return this; }
}
