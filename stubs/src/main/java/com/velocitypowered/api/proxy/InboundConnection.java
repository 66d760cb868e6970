// Stand-in for Velocity API's InboundConnection (the Velocity API is in no reachable registry).
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.network.ProtocolVersion;

public interface InboundConnection {
    ProtocolVersion getProtocolVersion();
}
