// Stand-in for the Velocity proxy's LegacyChatPacket (clients before 1.19) (the Velocity API is in no reachable registry).
package com.velocitypowered.proxy.protocol.packet.chat.legacy;

import java.util.UUID;

public class LegacyChatPacket {
    private String message;
    private byte type;
    private UUID sender;

    public LegacyChatPacket(String message, byte type, UUID sender) {
        this.message = message;
        this.type = type;
        this.sender = sender;
    }

    public String getMessage() {
        return message;
    }
}
