// Stand-in for CraftBukkit's CraftWorld (ProtocolLib reads the return type of getHandle).
package org.bukkit.craftbukkit.v1_19_R1;

public class CraftWorld {
    /**
     * Always null here; CraftBukkit returns the world's handle.
     */
    public net.minecraft.server.level.WorldServer getHandle() { return null; }
}
