/*
 * Adapts a Configurate node tree to the plugin's IConfig interface, either by loading a file
 * through ConfigHandler or by wrapping a node it is given. Each getter looks up its key as a
 * direct child of the wrapped node and converts it with Configurate's defaults. getSection wraps a
 * child node in a new VelocityConfig so that nested sections are read the same way.
 */
package eu.zalbevo.plhidepro.velocity.impl;

import com.google.common.reflect.TypeToken;

import eu.zalbevo.plhidepro.miscellaneous.IConfig;
import eu.zalbevo.plhidepro.velocity.miscellaneous.ConfigHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ninja.leaping.configurate.ConfigurationNode;
import ninja.leaping.configurate.objectmapping.ObjectMappingException;

public class VelocityConfig implements IConfig {

    private final ConfigurationNode rootNode;

    /**
     * @param configFile the config file object that will be transformed into this wrapped configuration object
     */
    public VelocityConfig(File configFile) {
        ConfigHandler configHandler = new ConfigHandler(configFile);
        // load has to run before getConfiguration so that the root node holds the file's contents.
        configHandler.load();

        this.rootNode = configHandler.getConfiguration();
    }

    /**
     * @param configurationNode root configurationNode from configuration
     */
    public VelocityConfig(ConfigurationNode configurationNode) {
        this.rootNode = configurationNode;
    }

    @Override
    public List<String> getStringList(String configSection) {
        try {
            // A value that cannot be mapped to a list of strings gives an empty list instead of
            // the exception.
            return this.rootNode.getNode(configSection).getList(TypeToken.of(String.class));
        } catch (ObjectMappingException ignored) {
            return new ArrayList<>(0);
        }
    }

    @Override
    public int getInt(String configSection) {
        // A missing key reads as 0 here, null from getString and false from getBoolean, following
        // Configurate's defaults.
        return this.rootNode.getNode(configSection).getInt();
    }

    @Override
    public String getString(String configSection) {
        return this.rootNode.getNode(configSection).getString();
    }

    @Override
    public boolean getBoolean(String configSection) {
        return this.rootNode.getNode(configSection).getBoolean();
    }

    @Override
    public IConfig getSection(String section) {
        // A missing section gives a virtual node, so reads from the returned config yield defaults
        // rather than failing.
        return new VelocityConfig(this.rootNode.getNode(section));
    }

    @Override
    public IConfig getSection(String... section) {
        // Each element is one path step, so ("groups", "admin") resolves the admin node under
        // groups.
        return new VelocityConfig(this.rootNode.getNode(section));
    }

    @Override
    public boolean containsKey(String key) {
        // getNode returns a virtual node rather than null for a missing key, so a node that is not
        // virtual means the key exists.
        return !this.rootNode.getNode(key).isVirtual();
    }

    @Override
    public Collection<String> getAllKeys() {
        // Only the direct children's keys are listed; copying them through an array gives a
        // fixed-size list that is not tied to the node's map.
        return Arrays.asList(this.rootNode.getChildrenMap().keySet().toArray(new String[]{}));
    }
}
