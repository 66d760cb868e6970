/*
 * Wraps one YAML file on disk: it can create the file empty or fill it from a bundled classpath
 * resource, parse it into a node tree, write that tree back, and read string values with their
 * color codes translated. load must run before save or either getter, because the loader and the
 * node tree stay null until it does. I/O failures are printed as stack traces and never thrown, so
 * callers continue after a failed read or write.
 */
package eu.zalbevo.plhidepro.velocity.miscellaneous;

import com.google.common.io.ByteStreams;

import eu.zalbevo.plhidepro.PlHidePro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import ninja.leaping.configurate.ConfigurationNode;
import ninja.leaping.configurate.yaml.YAMLConfigurationLoader;

public class ConfigHandler {
    private final File file;
    /**
     * Built by load and reused by save, so changes go back to the same path the tree was read
     * from.
     */
    private YAMLConfigurationLoader loader;
    private ConfigurationNode configuration;

    public ConfigHandler(File file) {
        this.file = file;
    }

    public void createFile() {
        try {
            if (!this.file.exists()) {
                this.file.createNewFile();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public void createDefaultFile(String resourceName) {
        createFile();

        // The try-with-resources closes both streams; FileOutputStream truncates the file, so any
        // existing contents are replaced by the resource's bytes.
        try (
                InputStream in = getClass().getClassLoader().getResourceAsStream(resourceName);
                OutputStream out = new FileOutputStream(file);
        ) {
            ByteStreams.copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean exists() {
        return file.exists();
    }

    public void save() {
        try {
            loader.save(this.configuration);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void load() {
        try {
            this.loader = YAMLConfigurationLoader.builder().setPath(this.file.toPath()).build();
            this.configuration = loader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public TextComponent getColorTranslatedTextComponent(String... key) {
        // The keys form a path, so ("a", "b") reads child b under a; the Object[] cast passes them
        // as separate path elements, and an absent node yields null.
        String value = this.configuration.getNode((Object[]) key).getString();
        if (value == null) return null;

        // The translated text is parsed as section-sign legacy codes into an Adventure component.
        return LegacyComponentSerializer.legacySection().deserialize(PlHidePro.translateColor(value));
    }

    @Nullable
    public String getColorTranslatedString(String... key) {
        String value = this.configuration.getNode((Object[]) key).getString();
        if (value == null) return null;

        return PlHidePro.translateColor(value);
    }

    public ConfigurationNode getConfiguration() {
        return configuration;
    }
}
