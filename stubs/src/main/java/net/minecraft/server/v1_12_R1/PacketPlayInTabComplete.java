// Stand-in for Minecraft 1.12's PacketPlayInTabComplete: the typed text.
package net.minecraft.server.v1_12_R1;

import net.minecraft.network.protocol.Packet;

public class PacketPlayInTabComplete implements Packet<Object> {
    private final String a;

    public PacketPlayInTabComplete(String text) { this.a = text; }
}
