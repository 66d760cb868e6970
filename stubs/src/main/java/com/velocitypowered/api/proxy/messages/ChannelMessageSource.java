// Stand-in for Velocity API's ChannelMessageSource (the Velocity API is in no reachable registry).
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSource {
}
