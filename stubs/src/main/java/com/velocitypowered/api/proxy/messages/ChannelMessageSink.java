// Stand-in for Velocity API's ChannelMessageSink (the Velocity API is in no reachable registry).
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSink {
    boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}
