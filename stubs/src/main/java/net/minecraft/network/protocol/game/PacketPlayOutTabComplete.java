// Stand-in for Minecraft 1.19.2's PacketPlayOutTabComplete: transaction id, brigadier Suggestions.
package net.minecraft.network.protocol.game;

import com.mojang.brigadier.suggestion.Suggestions;
import net.minecraft.network.protocol.Packet;

public class PacketPlayOutTabComplete implements Packet<Object> {
    private final int a;
    private final Suggestions b;

    public PacketPlayOutTabComplete(int id, Suggestions suggestions) {
        this.a = id;
        this.b = suggestions;
    }
}
