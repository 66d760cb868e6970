// Stand-in for Bukkit's PluginDescriptionFile: the plugin.yml of a plug-in.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> map;

    public PluginDescriptionFile(InputStream stream) { this.map = new Yaml().load(stream); }

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.map = new LinkedHashMap<>(Map.of("name", pluginName, "version", pluginVersion, "main", mainClass));
    }

    /**
     * A missing key gives "null" here; Bukkit throws InvalidDescriptionException for a plugin.yml
     * without name, version or main.
     */
    public String getName() { return String.valueOf(map.get("name")); }
    public String getVersion() { return String.valueOf(map.get("version")); }
    public String getMain() { return String.valueOf(map.get("main")); }

    @SuppressWarnings("unchecked")
    public List<String> getDepend() { return (List<String>) map.getOrDefault("depend", List.of()); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() { return (Map<String, Map<String, Object>>) map.getOrDefault("commands", Map.of()); }
}
