// Stand-in for Bukkit's Plugin interface (only the members called).
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    File getDataFolder();
    PluginDescriptionFile getDescription();
    FileConfiguration getConfig();
    InputStream getResource(String filename);
    void saveConfig();
    void saveDefaultConfig();
    void reloadConfig();
    PluginLoader getPluginLoader();
    Server getServer();
    boolean isEnabled();
    void onDisable();
    void onEnable();
    Logger getLogger();
    String getName();
}
