// Stand-in for the Velocity proxy's SessionPlayerCommandPacket (1.19.3+ clients) (the Velocity API is in no reachable registry).
package com.velocitypowered.proxy.protocol.packet.chat.session;

public class SessionPlayerCommandPacket {
    private String command;

    public String getCommand() {
        return command;
    }
}
