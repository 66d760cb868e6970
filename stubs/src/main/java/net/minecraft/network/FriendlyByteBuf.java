// Stand-in for Minecraft's FriendlyByteBuf (empty; ProtocolLib looks the class up).
package net.minecraft.network;

public class FriendlyByteBuf {
}
