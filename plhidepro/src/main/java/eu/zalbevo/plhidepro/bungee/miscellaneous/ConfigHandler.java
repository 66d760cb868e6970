/*
 * Wraps one YAML file. exists checks for the file, createDefaultFile fills it from the bundled
 * proxy-config.yml, load parses it, and save writes the in-memory Configuration back.
 * getConfiguration returns null until load has run, and load falls back to an empty Configuration
 * when reading fails.
 */
package eu.zalbevo.plhidepro.bungee.miscellaneous;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * One YAML file of the data folder, read and written with bungeecord-config.
 */
public class ConfigHandler {

    private final File file;
    private Configuration configuration;

    public ConfigHandler(File file) {
        this.file = file;
    }

    public boolean exists() {
        return file.exists();
    }

    /**
     * Copies the bundled default proxy config into the file.
     */
    public void createDefaultFile() {
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();
        try (InputStream in = ConfigHandler.class.getResourceAsStream("/proxy-config.yml")) {
            // REPLACE_EXISTING overwrites a file that is already there, so calling this on an
            // existing config discards its contents.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Failures are only printed, so a later load may find no file and fall back to an
            // empty configuration.
            e.printStackTrace();
        }
    }

    public void load() {
        try {
            configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException e) {
            e.printStackTrace();
            // The empty Configuration keeps getConfiguration non-null, so readers get default
            // values instead of a NullPointerException.
            configuration = new Configuration();
        }
    }

    public void save() {
        try {
            // Writes the whole in-memory tree, which overwrites any edits made to the file since
            // load.
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration, file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Configuration getConfiguration() {
        return configuration;
    }
}
