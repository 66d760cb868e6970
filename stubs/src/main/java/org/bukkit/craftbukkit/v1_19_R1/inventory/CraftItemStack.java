// Stand-in for CraftBukkit's CraftItemStack (ProtocolLib converts through it).
package org.bukkit.craftbukkit.v1_19_R1.inventory;

import org.bukkit.inventory.ItemStack;

public final class CraftItemStack {
    /**
     * Ignores the stack given, which CraftBukkit copies.
     */
    public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack original) { return new net.minecraft.world.item.ItemStack(); }
}
