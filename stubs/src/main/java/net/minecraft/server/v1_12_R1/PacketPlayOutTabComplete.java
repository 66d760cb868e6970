// Stand-in for Minecraft 1.12's PacketPlayOutTabComplete: the suggestions as strings.
package net.minecraft.server.v1_12_R1;

import net.minecraft.network.protocol.Packet;

public class PacketPlayOutTabComplete implements Packet<Object> {
    private final String[] a;

    public PacketPlayOutTabComplete(String[] suggestions) { this.a = suggestions; }
}
