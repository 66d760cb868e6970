// Stand-in for Minecraft's ItemStack (empty; ProtocolLib looks the class up).
package net.minecraft.world.item;

public final class ItemStack {
}
