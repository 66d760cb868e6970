package eu.zalbevo.plhidepro.spigot.miscellaneous;

import eu.zalbevo.plhidepro.spigot.PlHideProSpigot;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads one YAML file of the data folder, such as a list file.
 */
public class ConfigHandler {

    private final FileConfiguration configuration;

    /**
     * A missing file only logs a warning; YamlConfiguration then loads an empty configuration, so
     * every lookup falls back to its default.
     */
    public ConfigHandler(File file, PlHideProSpigot plhide) {
        if (!file.exists()) plhide.getLogger().warn("The file " + file.getName() + " doesn't exist");
        configuration = YamlConfiguration.loadConfiguration(file);
    }

    public FileConfiguration getConfiguration() {
        return configuration;
    }
}
