/*
 * Provides a PlHidePro for tests of the shared code. Its config is parsed from a YAML string into
 * a BungeeConfig, its data folder is a fresh temporary directory, and the constructor publishes it
 * through PlHideProvider, so the most recently constructed instance is the one the shared code
 * sees. Every logger it returns appends messages of all levels to the public log list. Static
 * helpers build the byte payloads that tests feed to the plug-in-message code, and Player is a
 * proxy player with a fixed server and a fixed set of permissions.
 */
package eu.zalbevo.plhidepro;

import eu.zalbevo.plhidepro.api.group.GroupMode;
import eu.zalbevo.plhidepro.api.group.IGroup;
import eu.zalbevo.plhidepro.bungee.impl.BungeeConfig;
import eu.zalbevo.plhidepro.miscellaneous.CommandsListManager;
import eu.zalbevo.plhidepro.miscellaneous.Database;
import eu.zalbevo.plhidepro.miscellaneous.IConfig;
import eu.zalbevo.plhidepro.miscellaneous.ILogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/** A PlHidePro over a YAML config in a temporary data folder, for the shared code's tests. */
public class TestPlHide implements PlHidePro {
    /**
     * Each getLogger() call returns a new ILogger, but all of them append to this one list in call
     * order, and the level is not recorded.
     */
    public final List<String> log = new ArrayList<>();
    private final File dataFolder;
    private final IConfig config;
    /**
     * Built with this before the constructor body sets the config; it is not asked to load lists
     * here.
     */
    private final CommandsListManager listManager = new CommandsListManager(this);

    public TestPlHide(String yaml) throws IOException {
        // A new directory for each instance; nothing in this class deletes it.
        dataFolder = Files.createTempDirectory("plhide").toFile();
        config = new BungeeConfig(ConfigurationProvider.getProvider(YamlConfiguration.class).load(yaml));
        // Done last, after the config exists, and it replaces any instance published earlier.
        PlHideProvider.setPlHidePro(this);
    }

    public File getDataFolder() { return dataFolder; }
    public IConfig getConfig() { return config; }
    public CommandsListManager getListManager() { return listManager; }
    public Database getDatabase() { return null; }

    public IConfig getConfig(File file) {
        try {
            // A file that fails to load turns the IOException into a RuntimeException, so callers
            // of the IConfig interface do not have to handle a checked exception.
            return new BungeeConfig(ConfigurationProvider.getProvider(YamlConfiguration.class).load(file));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public ILogger getLogger() {
        return new ILogger() {
            public void info(String m) { log.add(m); }
            public void warn(String m) { log.add(m); }
            public void error(String m) { log.add(m); }
            public void debug(String m) { log.add(m); }
        };
    }

    /** A "plhidepro:tab" message framed as the backend's sender frames it: a new object stream per message. */
    public static byte[] pluginMessage(byte[] payload, String... header) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The object stream writes its own stream header first, then each header string as
        // writeUTF data (a two-byte length and the bytes), then the raw payload; closing flushes
        // it all before toByteArray.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            for (String s : header) out.writeUTF(s);
            out.write(payload);
        }
        return bytes.toByteArray();
    }

    /** The object as Java serialization writes it, as the backend sends its plug-in commands. */
    public static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Full Java serialization of the object, flushed by the close before toByteArray is
            // called.
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    /** A proxy player on a server with the given permissions. */
    public static class Player implements PlHideProxyPlayer {
        /**
         * A random UUID per player, so two players on the same server still differ.
         */
        public final UUID uuid = UUID.randomUUID();
        public final String server;
        public final Set<String> permissions;

        public Player(String server, String... permissions) {
            this.server = server;
            // Set.of rejects duplicate or null permissions with an exception, so each permission
            // may be passed only once.
            this.permissions = Set.of(permissions);
        }

        public UUID getUniqueId() { return uuid; }
        /**
         * An unchecked cast of the player itself; a caller expecting another type gets a
         * ClassCastException where the result is assigned.
         */
        @SuppressWarnings("unchecked") public <P> P getHandle() { return (P) this; }
        public IGroup getGroup() { return null; }
        public void updateGroup() { }
        public GroupMode getGroupModeCommands() { return GroupMode.WHITELIST; }
        public GroupMode getGroupModeTabcomplete() { return GroupMode.WHITELIST; }
        public boolean unblockPluginNamedCommandsExecution() { return false; }
        public boolean unblockPluginNamedCommandsTabcomplete() { return false; }
        public String getServerName() { return server; }
        /**
         * An exact string match: no wildcards and no permission inheritance.
         */
        public boolean hasPermission(String permission) { return permissions.contains(permission); }
        public boolean isLegacy() { return false; }
    }
}
