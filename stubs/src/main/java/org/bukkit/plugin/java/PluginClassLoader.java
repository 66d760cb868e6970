// Stand-in for Bukkit's PluginClassLoader: one per plug-in jar; resources come from the jar only, classes also from the other plug-ins' jars.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.PluginJarLoader;

final class PluginClassLoader extends PluginJarLoader {
    private static PluginClassLoader initializing;
    private final JavaPluginLoader loader;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    final JavaPlugin plugin;

    PluginClassLoader(JavaPluginLoader loader, ClassLoader parent, PluginDescriptionFile description, File dataFolder, File file) throws IOException {
        super(file, parent, loader.loaders);
        this.loader = loader;
        this.description = description;
        this.dataFolder = dataFolder;
        synchronized (PluginClassLoader.class) {
            initializing = this;
            try {
                plugin = Class.forName(description.getMain(), true, this).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IOException("Cannot load main class " + description.getMain(), e);
            } finally {
                initializing = null;
            }
        }
    }

    /** The loader whose plug-in is being constructed (the class itself may come from a parent loader). */
    static PluginClassLoader initializing() {
        // Bukkit requires the plug-in's own class to come from a PluginClassLoader; here any class
        // may.
        if (initializing == null) throw new IllegalStateException("JavaPlugin requires " + PluginClassLoader.class.getName());
        return initializing;
    }

    void initialize(JavaPlugin javaPlugin) { javaPlugin.init(loader, description, dataFolder, this); }
    @Override public URL getResource(String name) { return findResource(name); }
}
