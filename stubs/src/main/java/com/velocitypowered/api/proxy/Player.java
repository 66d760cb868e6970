// Stand-in for Velocity API's Player (the Velocity API is in no reachable registry).
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import java.util.Optional;
import java.util.UUID;

public interface Player extends CommandSource, InboundConnection, ChannelMessageSource, ChannelMessageSink {
    String getUsername();

    UUID getUniqueId();

    Optional<ServerConnection> getCurrentServer();
}
