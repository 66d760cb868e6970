// Stand-in for Bukkit's YamlConfiguration, on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.stream.Collectors;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    public YamlConfigurationOptions options() { return options; }

    @Override
    public String saveToString() {
        if (options.copyDefaults() && defaults != null) {
            defaults.getKeys(true).forEach(k -> { if (!isSet(k)) set(k, defaults.get(k)); });
        }
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String body = new Yaml(dump).dump(toMap());
        return (options.header() == null ? "" : "# " + options.header().replace("\n", "\n# ") + "\n") + body;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = new Yaml().load(contents);
        } catch (RuntimeException e) { throw new InvalidConfigurationException(e); }
        map.clear();
        // A top level that is not a map leaves the configuration empty here; Bukkit throws
        // InvalidConfigurationException for it.
        if (data instanceof Map<?, ?> values) values.forEach((k, v) -> set(String.valueOf(k), v));
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // No log entry is written here; Bukkit logs an unreadable or invalid file at SEVERE.
            config.load(file);
        } catch (IOException | InvalidConfigurationException ignored) {
            // as Bukkit: a missing or broken file gives an empty configuration
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (BufferedReader in = new BufferedReader(reader)) {
            config.loadFromString(in.lines().collect(Collectors.joining("\n")));
        } catch (IOException | InvalidConfigurationException ignored) {
            // as Bukkit: an unreadable stream gives an empty configuration
        }
        return config;
    }
}
