// Stand-in for Minecraft's Packet interface.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
