// Stand-in for Bukkit's MemorySection: nested sections in memory, "a.b" paths, falling back to the root's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;

    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String path) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? path : parent.fullPath + "." + path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }

    @Override public boolean contains(String path) { return get(path) != null; }
    @Override public boolean isSet(String path) { return get(path, null) != null; }

    @Override
    public Object get(String path) {
        Configuration defaults = root instanceof Configuration c ? c.getDefaults() : null;
        return get(path, defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path));
    }

    @Override
    public Object get(String path, Object def) {
        // An empty path gives def in this stub; Bukkit returns the section itself.
        int dot = path.indexOf('.');
        Object value = map.get(dot < 0 ? path : path.substring(0, dot));
        if (dot >= 0) value = value instanceof ConfigurationSection s ? s.get(path.substring(dot + 1), null) : null;
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            ConfigurationSection child = getConfigurationSection(path.substring(0, dot));
            // Setting null under a missing parent still creates that empty section here; Bukkit
            // returns without creating it.
            if (child == null) child = createSection(path.substring(0, dot));
            child.set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> values) {
            ConfigurationSection section = createSection(path);
            values.forEach((k, v) -> section.set(String.valueOf(k), v));
        } else {
            map.put(path, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) return ((MemorySection) getOrCreate(path.substring(0, dot))).createSection(path.substring(dot + 1));
        MemorySection section = new MemorySection(this, path);
        map.put(path, section);
        return section;
    }

    private ConfigurationSection getOrCreate(String key) { return map.get(key) instanceof ConfigurationSection s ? s : createSection(key); }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    @Override public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }
    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }

    @Override
    public boolean getBoolean(String path, boolean def) {
        // This stub reads through the root's defaults before def; Bukkit's getBoolean with a def
        // argument skips the defaults and returns def.
        Object value = get(path);
        return value instanceof Boolean b ? b : def;
    }

    @Override public List<?> getList(String path) { return get(path) instanceof List<?> list ? list : null; }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        // This stub adds every non-null element by toString; Bukkit keeps only strings and
        // primitive wrappers, skipping others such as maps.
        if (list != null) list.forEach(o -> { if (o != null) result.add(o.toString()); });
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection s ? s : null;
        return get(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    /** The values as plain nested maps (for saving). */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return out;
    }
}
