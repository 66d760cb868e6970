/*
 * Adapts a Bukkit ConfigurationSection to IConfig. Only direct keys are listed, and a missing
 * section becomes an empty one, so callers can chain getSection without null checks.
 */
package eu.zalbevo.plhidepro.spigot.impl;

import eu.zalbevo.plhidepro.miscellaneous.IConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.jetbrains.annotations.NotNull;

public class Config implements IConfig {
    private final ConfigurationSection config;

    public Config(@NotNull ConfigurationSection config) {
        this.config = config;
    }

    @Override
    public List<String> getStringList(String path) {
        // A read-only view; callers that need to change the list copy it first, as SpigotGroup
        // does.
        return Collections.unmodifiableList(this.config.getStringList(path));
    }

    @Override
    public int getInt(String path) {
        return this.config.getInt(path);
    }

    @Override
    public String getString(String path) {
        return this.config.getString(path);
    }

    @Override
    public boolean getBoolean(String path) {
        return this.config.getBoolean(path);
    }

    /**
     * A missing key yields an empty section, never null.
     */
    @Override
    public IConfig getSection(String path) {
        ConfigurationSection section = this.config.getConfigurationSection(path);
        // A value at the path that is not a section also gives an empty section.
        return new Config(section == null ? new MemoryConfiguration() : section);
    }

    @Override
    public IConfig getSection(String... path) {
        IConfig config = this;
        for (String section : path) {
            // Each step goes through getSection, so a missing level anywhere gives an empty
            // section; getSection("groups", "a") equals getSection("groups").getSection("a").
            config = config.getSection(section);
        }
        return config;
    }

    @Override
    public boolean containsKey(String path) {
        // Only direct keys count, so a dotted path such as "a.b" is never found here, unlike
        // Bukkit's contains.
        return this.config.getKeys(false).contains(path);
    }

    @Override
    public Collection<String> getAllKeys() {
        return this.config.getKeys(false);
    }
}
