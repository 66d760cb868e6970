// Stand-in for Minecraft 1.19.2's IRegistryCustom (RegistryAccess); d is the built-in registries.
package net.minecraft.core;

import java.util.function.Supplier;

public interface IRegistryCustom {
    Supplier<Dimension> d = () -> new Dimension() { };

    interface Dimension extends IRegistryCustom {
    }
}
