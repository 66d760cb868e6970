// Stand-in for the Velocity proxy's TabCompleteRequestPacket (the Velocity API is in no reachable registry).
package com.velocitypowered.proxy.protocol.packet;

public class TabCompleteRequestPacket {
    private String command;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}
