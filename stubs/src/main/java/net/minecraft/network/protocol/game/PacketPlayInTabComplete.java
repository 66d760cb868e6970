// Stand-in for Minecraft 1.19.2's PacketPlayInTabComplete: transaction id, typed text.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class PacketPlayInTabComplete implements Packet<Object> {
    private final int a;
    private final String b;

    public PacketPlayInTabComplete(int id, String text) {
        this.a = id;
        this.b = text;
    }
}
