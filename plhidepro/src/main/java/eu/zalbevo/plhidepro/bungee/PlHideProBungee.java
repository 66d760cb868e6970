/*
 * Runs the BungeeCord side of the plugin: one instance is built from the host Plugin, and enable()
 * then loads or creates config.yml, starts the debug logger, migrates the config version by
 * version, loads the command lists, checks the groups, opens the database and registers listeners,
 * the command and the "plhidepro:tab" channel. Fields such as configHandler, config, logger and
 * database are set only during enable, so their getters return null before that point. Order
 * matters: the config must load before the logger, which reads "debug", and the migration must
 * finish before lists and the database are touched. A delayed task later reads every plugin's
 * registered commands by reflection.
 */
package eu.zalbevo.plhidepro.bungee;

import com.google.common.collect.Multimap;

import dev.simplix.protocolize.api.Protocolize;

import eu.zalbevo.plhidepro.PlHidePlayerManagerImpl;
import eu.zalbevo.plhidepro.PlHidePro;
import eu.zalbevo.plhidepro.PlHideProvider;
import eu.zalbevo.plhidepro.bungee.impl.BungeeConfig;
import eu.zalbevo.plhidepro.bungee.impl.Logger;
import eu.zalbevo.plhidepro.bungee.listeners.CommandListener;
import eu.zalbevo.plhidepro.bungee.listeners.CommandSuggestionListener;
import eu.zalbevo.plhidepro.bungee.listeners.JoinLeaveListener;
import eu.zalbevo.plhidepro.bungee.listeners.PluginMessagesListener;
import eu.zalbevo.plhidepro.bungee.listeners.TabCompleteListener;
import eu.zalbevo.plhidepro.bungee.miscellaneous.BungeePluginMessageHandler;
import eu.zalbevo.plhidepro.bungee.miscellaneous.ConfigHandler;
import eu.zalbevo.plhidepro.miscellaneous.CommandsListManager;
import eu.zalbevo.plhidepro.miscellaneous.Database;
import eu.zalbevo.plhidepro.miscellaneous.DebugLogger;
import eu.zalbevo.plhidepro.miscellaneous.IConfig;
import eu.zalbevo.plhidepro.miscellaneous.ILogger;
import eu.zalbevo.plhidepro.miscellaneous.LuckPermsListener;
import eu.zalbevo.plhidepro.util.PluginCommandsInfo;
import eu.zalbevo.plhidepro.util.Updater;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.config.Configuration;

import org.bstats.bungeecord.Metrics;
import org.jetbrains.annotations.Nullable;

public class PlHideProBungee implements PlHidePro {

    /**
     * Uses § colour codes and is prepended to the migration warning in updateConfig.
     */
    public static final String PREFIX = "§3Pl§7-§3Hide§7-§6Pro§7-§9Bungee §8▎ §r";
    /**
     * Target config version; updateConfig keeps migrating until the stored "version" reaches this
     * number.
     */
    public static final int CONFIG_VERSION = 11;
    /**
     * Set once by the constructor; nothing shown resets it, so a second construction in the same
     * JVM throws.
     */
    private static PlHideProBungee instance;
    private final Plugin plugin;
    private ConfigHandler configHandler;
    private final BungeePluginMessageHandler pluginMessageHandler;
    private IConfig config;
    private DebugLogger debugLogger;
    /**
     * Built at field initialisation with a reference to this, but its lists are only loaded in
     * enable after the config migration.
     */
    private final CommandsListManager commandsListManager = new CommandsListManager(this);
    private Logger logger;
    private Database database;

    public PlHideProBungee(Plugin plugin) {
        this.plugin = plugin;
        // Enforces a single instance: the first constructor call registers itself, and any later
        // one fails with IllegalStateException.
        if (instance == null) {
            instance = this;
        } else throw new IllegalStateException();
        // Created here but only registered as a listener near the end of enable.
        pluginMessageHandler = new BungeePluginMessageHandler(this);
    }

    public static PlHideProBungee getInstance() {
        return instance;
    }

    void enable() {
        // Published to the provider first so shared code can reach this instance during the rest
        // of enable.
        PlHideProvider.setPlHidePro(this);
        configHandler = new ConfigHandler(new File(plugin.getDataFolder(), "config.yml"));
        // loadConfig must run before enableLogger, because the debug logger reads the "debug" flag
        // from the loaded config.
        loadConfig();
        enableLogger();

        // On failure enable stops here, so the list manager, database and listeners are never set
        // up.
        if (!updateConfig()) {
            getLogger().error("Config update failed. Disabling Plugin");
            return;
        }

        // Lists are loaded only after a successful migration, so they see the migrated layout and
        // the moved lists.yml.
        commandsListManager.loadLists();

        // Config Check on enable
        checkConfig();

        // The database is created from the data folder path; until this line getDatabase returns
        // null.
        database = new Database(getDataFolder().toPath(), this);

        registerListener();

        Updater.currentVersion = plugin.getDescription().getVersion();
        // The update check and metrics setup run on a scheduler thread, so any network wait does
        // not hold up enable.
        ProxyServer.getInstance().getScheduler().runAsync(plugin, () -> {
            Updater.updatecheck(false).ifPresent(s -> getLogger().info(s));

            new Metrics(plugin, 7044);
        });

        plugin.getProxy().registerChannel("plhidepro:tab");
        plugin.getProxy().getPluginManager().registerListener(plugin, pluginMessageHandler);

        // Runs once, 500 ms after enable, instead of inline; commands registered after that moment
        // are not captured.
        plugin.getProxy().getScheduler().schedule(plugin, PlHideProBungee::setPluginCommandsInfo, 500, TimeUnit.MILLISECONDS);

        // LuckPerms integration is set up only when a plugin with that name is loaded.
        if (plugin.getProxy().getPluginManager().getPlugin("LuckPerms") != null) {
            LuckPermsListener.init(plugin);
        }
    }

    void disable() {
        // The database is null-checked because enable can return before it is created.
        debugLogger.close();
        if (database != null) database.closeConnection();
    }


    private void enableLogger() {
        // Logger
        debugLogger = new DebugLogger(plugin.getDataFolder().getPath(), getConfig().getBoolean("debug"));
        logger = new Logger(plugin.getLogger(), debugLogger);
    }

    /**
     * Reads BungeeCord's private commandsByPlugin map through reflection and records each plugin's
     * command names. If the field or class is not found, or access fails, it prints the stack
     * trace and returns with nothing recorded.
     */
    private static void setPluginCommandsInfo() {
        final Field commandsByPluginField;
        try {
            commandsByPluginField = Class.forName("net.md_5.bungee.api.plugin.PluginManager").getDeclaredField("commandsByPlugin");
            commandsByPluginField.setAccessible(true);
        } catch (NoSuchFieldException | ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }
        final Multimap<Plugin, Command> commandsByPlugin;
        try {
            // Unchecked cast; the field is assumed to hold a Multimap of plugins to their
            // commands.
            commandsByPlugin = (Multimap<Plugin, Command>) commandsByPluginField
                    .get(ProxyServer.getInstance().getPluginManager());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return;
        }
        // asMap groups the commands per plugin, so each plugin name is passed once with its full
        // list of command names.
        for (Map.Entry<Plugin, Collection<Command>> entry : commandsByPlugin.asMap().entrySet()) {
            final Plugin plugin = entry.getKey();
            // Skips entries without a plugin, description or name, so addCommands never gets a
            // null plugin name.
            if (plugin != null && plugin.getDescription() != null && plugin.getDescription().getName() != null)
                PluginCommandsInfo.addCommands(plugin.getDescription().getName(),
                        entry.getValue().stream().map(Command::getName).collect(Collectors.toList()));
        }
    }

    private void registerListener() {
        final PluginManager pluginManager = plugin.getProxy().getPluginManager();
        pluginManager.registerListener(plugin, new TabCompleteListener(this));
        pluginManager.registerListener(plugin, new CommandListener(this));
        pluginManager.registerListener(plugin, new CommandSuggestionListener(this));
        pluginManager.registerListener(plugin, new JoinLeaveListener(this));
        // Registers the plugin's own command, which receives this instance for access to config
        // and lists.
        pluginManager.registerCommand(plugin, new PlHideBungeeCmd(this));

        // A second, separate CommandSuggestionListener instance is registered with Protocolize in
        // addition to the BungeeCord event one above.
        Protocolize.listenerProvider().registerListener(new CommandSuggestionListener(this));
        Protocolize.listenerProvider().registerListener(new PluginMessagesListener(this));
    }

    /**
     * Logs every problem found instead of stopping at the first, and returns false if any check
     * failed. Example: if group "vip" has servers.all.commands but neither a fallback nor an all
     * tabcomplete list, one tabcomplete error is logged and the result is false.
     */
    public boolean checkConfig() {
        Configuration groups = getConfigHandler().getConfiguration().getSection("groups");
        ILogger logger = getLogger();
        boolean everythingFine = true;
        if (!groups.contains("default")) {
            logger.error("default group is missing");
            everythingFine = false;
        }
        // Keys are relative to the groups section, so each path is built as group name plus a
        // dotted suffix.
        for (String group : groups.getKeys()) {
            // Either a fallback list or an "all" list satisfies the check; only the absence of
            // both is reported.
            if (!groups.contains(group + ".servers.fallback.commands") && !groups.contains(group + ".servers.all.commands")) {
                logger.error("A fallback or \"all\" list is missing at the commands section in group " + group +
                        ". Please add one of the lists mentioned");
                everythingFine = false;
            }
            if (!groups.contains(group + ".servers.fallback.tabcomplete") && !groups.contains(group + ".servers.all.tabcomplete")) {
                logger.error("A fallback or \"all\" list is missing at the tabcomplete section in group " + group +
                        ". Please add one of the lists mentioned");
                everythingFine = false;
            }
            if (!groups.contains(group + ".priority")) {
                logger.error("The option priority is missing for the group " + group);
                everythingFine = false;
            }
            if (!groups.contains(group + ".blocked-command-message")) {
                logger.error("The option blocked-command-message is missing for the group " + group);
                everythingFine = false;
            }
            if (!groups.contains(group + ".enabled_servers")) {
                logger.error("The list enabled_servers is missing for the group " + group);
                everythingFine = false;
            }
            if (!groups.contains(group + ".inherited-groups")) {
                logger.error("The option inherited-groups is missing for the group " + group);
                everythingFine = false;
            }
        }
        return everythingFine;
    }

    /**
     * Writes the default file only when config.yml is absent, then always reloads it and rebuilds
     * the IConfig wrapper over the fresh Configuration.
     */
    void loadConfig() {
        if (!configHandler.exists()) {
            configHandler.createDefaultFile();
        }
        configHandler.load();
        config = new BungeeConfig(configHandler.getConfiguration());
    }

    // Backs up the old config, then migrates it one version step at a time
    @SuppressWarnings("ConstantConditions")
    boolean updateConfig() {
        // A missing "version" key is read through getInt; the loop below then runs until the value
        // reaches CONFIG_VERSION.
        int configVersion = getConfig().getInt("version");
        final ILogger logger = getLogger();
        final File dataFolder = plugin.getDataFolder();
        final File backupFolder = new File(dataFolder, "backups");
        // The explanations file is recreated on every call, whether or not a migration is needed.
        new ConfigHandler(new File(dataFolder, "config_with_explanations.yml")).createDefaultFile();
        if (configVersion < CONFIG_VERSION) {
            backupFolder.mkdir();
            try {
                logger.warn(PREFIX + "§eNew config version available. Creating backup with the name §cconfig-old-" + configVersion + ".yml in the backups folder");
                // The backup name carries the old version, and REPLACE_EXISTING lets a retry at
                // the same version overwrite an earlier backup. A failed copy aborts the update
                // before any key is changed.
                Files.copy(Paths.get(dataFolder + "/config.yml"), Paths.get(backupFolder + "/config-old-" + configVersion + ".yml"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            try {
                final ConfigHandler configHandler = getConfigHandler();
                final Configuration configuration = getConfigHandler().getConfiguration();
                Configuration groupsSection;
                // Each pass applies the step for the current version, then bumps and saves.
                // Example: starting at 8, case 8 renames included-groups to inherited-groups
                // (saved as 9), case 9 moves servers and the lists (saved as 10), case 10 adds
                // auto_lowercase_base_commands and moves lists.yml (saved as 11), and the loop
                // ends. Versions below 7 hit default and only have their number raised.
                while (configVersion < CONFIG_VERSION) {
                    switch (configVersion) {
                        case 7:
                            configuration.set("block-plugin-named-commands-tabcomplete", null);
                            configuration.set("block-plugin-named-commands-execution", null);
                            groupsSection = configuration.getSection("groups");
                            for (String key : groupsSection.getKeys()) {
                                groupsSection.set(key + ".group-mode-commands", null);
                                groupsSection.set(key + ".group-mode-tabcomplete", null);
                            }
                            break;
                        case 8:
                            groupsSection = configuration.getSection("groups");
                            for (String key : groupsSection.getKeys()) {
                                // The old list is copied to the new key before the old key is
                                // cleared; the reverse order would lose the values.
                                groupsSection.set(key + ".inherited-groups", groupsSection.getList(key + ".included-groups"));
                                groupsSection.set(key + ".included-groups", null);
                            }
                            break;
                        case 9:
                            groupsSection = configuration.getSection("groups");
                            for (String key : groupsSection.getKeys()) {
                                // servers is read into enabled_servers before being cleared,
                                // because the same key is then reused as a section holding
                                // all.commands and all.tabcomplete.
                                groupsSection.set(key + ".enabled_servers", groupsSection.getList(key + ".servers"));
                                groupsSection.set(key + ".servers", null);
                                groupsSection.set(key + ".servers.all.commands", groupsSection.getList(key + ".commands"));
                                groupsSection.set(key + ".servers.all.tabcomplete", groupsSection.getList(key + ".tabcomplete"));
                                groupsSection.set(key + ".commands", null);
                                groupsSection.set(key + ".tabcomplete", null);
                            }
                            break;
                        case 10:
                            configuration.set("auto_lowercase_base_commands", true);
                            final Path oldListFile = Paths.get(getDataFolder().toPath().resolve("lists.yml").toUri());
                            final Path listsFolder = getDataFolder().toPath().resolve("lists");
                            //noinspection ResultOfMethodCallIgnored
                            listsFolder.toFile().mkdirs();
                            final Path newListFile = Paths.get(listsFolder.resolve("lists.yml").toUri());
                            // A failed move is only logged; the step still counts as done and the
                            // version still advances.
                            try {
                                Files.move(oldListFile, newListFile, StandardCopyOption.REPLACE_EXISTING);
                            } catch (IOException e) {
                                e.printStackTrace();
                                getLogger().error("Automatically migrating the lists.yml failed. Please move the lists.yml manually into the lists folder!");
                            }
                            break;
                        default:
                            break;
                    }
                    configVersion++;
                    configuration.set("version", configVersion);
                    // Saving after each step means a failure partway leaves the file at the last
                    // completed version, and the backup keeps the original.
                    configHandler.save();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Attention doesn't save custom changes.
     *
     * @param active Sets the boolean value for debug in config active
     */
    public void setDebugStatus(boolean active) {
        // Changes only the running debug logger; config.yml is not written.
        debugLogger.setActive(active);
    }

    /**
     * Calls getString with the path of the config and returns it with the color codes translated.
     *
     * @return Returns the colored String from the path out of the config, or null if there is none
     */
    @Nullable
    public String getColoredConfigString(String path) {
        // Reads the raw Configuration held by configHandler rather than the IConfig wrapper; null
        // values skip colour translation.
        String value = getConfigHandler().getConfiguration().getString(path);
        if (value != null)
            value = PlHidePro.translateColor(value);
        return value;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    @Override
    public IConfig getConfig() {
        return config;
    }

    @Override
    public PlHidePlayerManagerImpl getPlayerManager() {
        // Delegates to the interface's default implementation.
        return PlHidePro.super.getPlayerManager();
    }

    /**
     * Loads a new config from disk and returns it.
     *
     * @param file the diskfile to get the config from
     * @return the config
     */
    @Override
    public IConfig getConfig(File file) {
        // Uses a fresh handler for each call, so the main configHandler and config are left
        // untouched.
        final ConfigHandler configHandler = new ConfigHandler(file);
        configHandler.load();
        return new BungeeConfig(configHandler.getConfiguration());
    }

    public String getBrandChannel(ProxiedPlayer player) {
        // Clients reporting a protocol version below 393 get the legacy channel name; all others
        // get the namespaced one.
        return player.getPendingConnection().getVersion() < 393 ? "MC|Brand" : "minecraft:brand";
    }

    public BungeePluginMessageHandler getPluginMessageHandler() {
        return pluginMessageHandler;
    }

    public ConfigHandler getConfigHandler() {
        // Null until enable has run.
        return configHandler;
    }

    @Override
    public File getDataFolder() {
        return plugin.getDataFolder();
    }

    @Override
    public CommandsListManager getListManager() {
        return commandsListManager;
    }

    @Override
    public Database getDatabase() {
        // Null if enable returned early after a failed config update.
        return database;
    }
}
