// Stand-in for Minecraft's WorldServer (empty; ProtocolLib looks the class up).
package net.minecraft.server.level;

public class WorldServer extends net.minecraft.world.level.World {
}
