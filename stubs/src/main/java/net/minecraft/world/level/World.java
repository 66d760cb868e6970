// Stand-in for Minecraft's World (ProtocolLib looks up its CraftWorld field).
package net.minecraft.world.level;

import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;

public abstract class World {
    private CraftWorld world;
}
