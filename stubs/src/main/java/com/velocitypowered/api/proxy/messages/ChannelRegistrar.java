// Stand-in for Velocity API's ChannelRegistrar (the Velocity API is in no reachable registry).
package com.velocitypowered.api.proxy.messages;

public interface ChannelRegistrar {
    void register(ChannelIdentifier... identifiers);
}
