// Stand-in for Protocolize's AbstractPacketListener (lower priority runs first).
package dev.simplix.protocolize.api.listener;

import dev.simplix.protocolize.api.Direction;

public abstract class AbstractPacketListener<T> {
    private final Class<T> type;
    private final Direction direction;
    private final int priority;

    protected AbstractPacketListener(Class<T> type, Direction direction, int priority) {
        this.type = type;
        this.direction = direction;
        this.priority = priority;
    }

    public abstract void packetReceive(PacketReceiveEvent<T> event);

    public abstract void packetSend(PacketSendEvent<T> event);

    public Class<T> type() { return type; }
    public Direction direction() { return direction; }
    public int priority() { return priority; }
}
