// Stand-in for Minecraft 1.19.2's CommandBuildContext.
package net.minecraft.commands;

import net.minecraft.core.IRegistryCustom;

public final class CommandBuildContext {
    public CommandBuildContext(IRegistryCustom registries) {
    }
}
