// Stand-in for Bukkit's JavaPluginLoader: loads a jar by its plugin.yml, enables and disables plug-ins.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;
import standin.PluginJarLoader;

public final class JavaPluginLoader implements PluginLoader {
    final Server server;
    final List<PluginJarLoader> loaders = new CopyOnWriteArrayList<>();

    public JavaPluginLoader(Server instance) { this.server = instance; }

    public PluginDescriptionFile getPluginDescription(File file) throws IOException {
        // A jar lacking plugin.yml throws NullPointerException here; Bukkit throws
        // InvalidDescriptionException.
        try (JarFile jar = new JarFile(file); InputStream in = jar.getInputStream(jar.getEntry("plugin.yml"))) {
            return new PluginDescriptionFile(in);
        }
    }

    public Plugin loadPlugin(File file) throws IOException {
        PluginDescriptionFile description = getPluginDescription(file);
        File dataFolder = new File(file.getParentFile(), description.getName());
        return new PluginClassLoader(this, getClass().getClassLoader(), description, dataFolder, file).plugin;
    }

    /**
     * Only sets the state and runs the hook; Bukkit also fires PluginEnableEvent.
     */
    @Override public void enablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(true); }
    @Override public void disablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(false); }
}
