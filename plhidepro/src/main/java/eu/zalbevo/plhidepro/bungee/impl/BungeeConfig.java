/*
 * Adapts a BungeeCord Configuration to the plugin's IConfig interface. Value lookups go straight
 * to the wrapped configuration. Section lookups and key checks instead read its internal
 * key-to-value map, which the constructor reads once. A missing section comes back as an empty
 * wrapper rather than null.
 */
package eu.zalbevo.plhidepro.bungee.impl;

import eu.zalbevo.plhidepro.miscellaneous.IConfig;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.config.Configuration;

import org.jetbrains.annotations.NotNull;

public class BungeeConfig implements IConfig {
    private final Configuration config;
    private Map<String, Object> map; // obtained via reflection from the configuration's "self" field

    public BungeeConfig(@NotNull Configuration config) {
        this.config = config;
        try {
            Field field = Configuration.class.getDeclaredField("self");
            field.setAccessible(true);
            map = (Map<String, Object>) field.get(config);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
            map = new HashMap<>();
        }
    }

    @Override
    public List<String> getStringList(String path) {
        // Callers get a read-only view and cannot add or remove entries through it.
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

    @Override
    public IConfig getSection(String path) {
        return new BungeeConfig((Configuration) this.map.getOrDefault(path, new Configuration()));
    }

    @Override
    public IConfig getSection(String... path) {
        // Walks the path one level at a time, e.g. ("groups", "admin") resolves groups, then admin
        // inside it. Once a level is missing, every later level is empty too, and an empty path
        // returns this instance.
        IConfig config = this;
        for (String section : path) {
            config = config.getSection(section);
        }
        return config;
    }

    @Override
    public boolean containsKey(String path) {
        return this.map.containsKey(path);
    }

    @Override
    public Collection<String> getAllKeys() {
        return this.config.getKeys();
    }
}
