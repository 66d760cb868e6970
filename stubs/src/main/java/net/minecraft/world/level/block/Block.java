// Stand-in for Minecraft's Block (empty; ProtocolLib looks the class up).
package net.minecraft.world.level.block;

public class Block {
}
