// Stand-in for the Velocity proxy's PluginMessagePacket (the Velocity API is in no reachable registry).
package com.velocitypowered.proxy.protocol.packet;

import io.netty.buffer.ByteBuf;

public class PluginMessagePacket {
    private final String channel;
    private final ByteBuf data;

    public PluginMessagePacket(String channel, ByteBuf backing) {
        this.channel = channel;
        this.data = backing;
    }

    public String getChannel() {
        return channel;
    }

    public ByteBuf content() {
        return data;
    }
}
