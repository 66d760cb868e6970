// Stand-in for the Velocity proxy's KeyedPlayerCommandPacket (1.19-1.19.2 clients) (the Velocity API is in no reachable registry).
package com.velocitypowered.proxy.protocol.packet.chat.keyed;

import java.time.Instant;
import java.util.List;

public class KeyedPlayerCommandPacket {
    private String command;
    private Instant timestamp;

    public KeyedPlayerCommandPacket() {
    }

    public KeyedPlayerCommandPacket(String command, List<String> arguments, Instant timestamp) {
        this.command = command;
        this.timestamp = timestamp;
    }

    public String getCommand() {
        return command;
    }
}
