// Stand-in for Velocity API's ChannelIdentifier (the Velocity API is in no reachable registry).
package com.velocitypowered.api.proxy.messages;

public interface ChannelIdentifier {
    String getId();
}
