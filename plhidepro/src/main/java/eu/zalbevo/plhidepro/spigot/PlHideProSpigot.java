/*
 * Runs the Spigot side of the plugin: it checks the server and ProtocolLib versions, prepares and
 * migrates the configuration, and registers listeners for tab-completion packets, commands, joins
 * and operator changes. The constructor runs once, storing a single static instance and the plugin
 * message handler. enable then builds the rest in a fixed order: config, logger, migration, lists,
 * group check, database, packet and event listeners, command handler, async update check and
 * metrics, brand channel, optional proxy channel, and a deferred scan of the server's command map.
 * disable closes whatever enable managed to create.
 */
package eu.zalbevo.plhidepro.spigot;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerOptions;
import com.comphenix.protocol.events.ListenerPriority;
import com.google.common.io.ByteStreams;

import eu.zalbevo.plhidepro.PlHidePro;
import eu.zalbevo.plhidepro.PlHideProvider;
import eu.zalbevo.plhidepro.miscellaneous.CommandsListManager;
import eu.zalbevo.plhidepro.miscellaneous.Database;
import eu.zalbevo.plhidepro.miscellaneous.DebugLogger;
import eu.zalbevo.plhidepro.miscellaneous.IConfig;
import eu.zalbevo.plhidepro.miscellaneous.ILogger;
import eu.zalbevo.plhidepro.miscellaneous.LuckPermsListener;
import eu.zalbevo.plhidepro.spigot.impl.Config;
import eu.zalbevo.plhidepro.spigot.impl.Logger;
import eu.zalbevo.plhidepro.spigot.listeners.CommandListener;
import eu.zalbevo.plhidepro.spigot.listeners.CommandSuggestionListener;
import eu.zalbevo.plhidepro.spigot.listeners.JoinListener;
import eu.zalbevo.plhidepro.spigot.listeners.OpListener;
import eu.zalbevo.plhidepro.spigot.listeners.TabcompleteListener;
import eu.zalbevo.plhidepro.spigot.miscellaneous.ConfigHandler;
import eu.zalbevo.plhidepro.spigot.miscellaneous.NMS_Version;
import eu.zalbevo.plhidepro.spigot.miscellaneous.PluginMessageHandler;
import eu.zalbevo.plhidepro.util.PluginCommandsInfo;
import eu.zalbevo.plhidepro.util.Updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.Nullable;

public class PlHideProSpigot implements PlHidePro {
    /**
     * Set by the first constructor call and never cleared, so a second construction in the same
     * class loader throws.
     */
    private static PlHideProSpigot instance;
    private final SpigotPlugin plugin;
    /**
     * updateConfig raises the stored "version" one step at a time until it reaches this value; a
     * step with no matching case only bumps the number.
     */
    public static final int CONFIG_VERSION = 13;
    /**
     * Field initializers run before the constructor body, so the manager receives this while
     * plugin is still unassigned.
     */
    private final CommandsListManager listManager = new CommandsListManager(this);
    /**
     * Created in the constructor, so it is never null, unlike the fields that are only filled in
     * by enable.
     */
    private final PluginMessageHandler pluginMessageHandler;
    private boolean isLegacy;
    private String brandChannel;
    private DebugLogger debugLogger;
    private NMS_Version nmsVersion;
    private boolean isUsingProxy = false;
    private Database database;
    private OpListener opListener;
    /**
     * Null until enable assigns it, so getLogger returns null for any caller that runs before that
     * point.
     */
    private Logger logger;

    public PlHideProSpigot(SpigotPlugin plugin) {
        if (instance == null) {
            instance = this;
            this.plugin = plugin;
            pluginMessageHandler = new PluginMessageHandler(this);
        } else {
            throw new IllegalStateException();
        }
    }

    public static PlHideProSpigot getInstance() {
        return instance;
    }

    public boolean isUsingProxy() {
        return isUsingProxy;
    }

    @Nullable
    public String getColoredConfigString(String configPath) {
        // getString returns null when the path is absent; colour translation is applied only to a
        // present value, so null passes through unchanged.
        String string = getPlugin().getConfig().getString(configPath);
        if (string != null) string = PlHidePro.translateColor(string);
        return string;
    }

    public String getBrandChannel() {
        return brandChannel;
    }

    public DebugLogger getDebugLogger() {
        return debugLogger;
    }

    public boolean isLegacy() {
        return isLegacy;
    }

    /**
     * Reaches the server's private command map by reflection and records each namespaced command
     * key under its plugin prefix. Every reflective step prints its stack trace and returns on
     * failure, so nothing is recorded when any step fails.
     */
    private static void setPluginCommandsInfo() {
        Field fieldCommandMap;
        try {
            // The CraftServer class is looked up in the same package as the running server's
            // class, so the lookup follows whatever package the server build uses.
            String packagename = Bukkit.getServer().getClass().getPackage().getName();
            fieldCommandMap = Class.forName(packagename + ".CraftServer").getDeclaredField("commandMap");
            fieldCommandMap.setAccessible(true);
        } catch (NoSuchFieldException | ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }
        SimpleCommandMap commandMap;
        try {
            commandMap = (SimpleCommandMap) fieldCommandMap.get(Bukkit.getServer());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return;
        }
        Field fieldKnownCommands;
        try {
            fieldKnownCommands = SimpleCommandMap.class.getDeclaredField("knownCommands");
            fieldKnownCommands.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return;
        }
        Map<String, Command> knownCommands;
        try {
            knownCommands = (Map<String, Command>) fieldKnownCommands.get(commandMap);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return;
        }
        // Only keys containing a colon are recorded, split at the first colon: "essentials:home"
        // records prefix "essentials" with command "home", and "a:b:c" records "a" with "b:c".
        knownCommands.forEach((s, command) -> {
            if (s.toLowerCase().contains(":")) {
                int indexOfColon = s.indexOf(":");
                PluginCommandsInfo.addCommand(s.substring(0, indexOfColon), s.substring(indexOfColon + 1));
            }
        });
    }

    public SpigotPlugin getPlugin() {
        return plugin;
    }

    /**
     * The order matters: the config must exist and be reloaded before the debug flag is read, the
     * debug logger must exist before the logger, and migration has to finish before the lists and
     * groups are read.
     */
    void enable() {
        String version = Bukkit.getServer().getBukkitVersion();
        nmsVersion = NMS_Version.fromBukkitVersion(version);
        // An unsupported version disables the plugin before the provider is set, leaving most
        // fields null; disable allows for this.
        if (nmsVersion == NMS_Version.UNSUPPORTED) {
            plugin.getLogger().warning("The server version " + version + " you are using is currently unsupported");
            plugin.getPluginLoader().disablePlugin(plugin);
            return;
        }
        PlHideProvider.setPlHidePro(this);
        isLegacy = NMS_Version.isLegacy(version);
        // Legacy servers use the old channel name, newer ones the namespaced one; the chosen name
        // is used below when the brand channel is registered.
        brandChannel = isLegacy ? "MC|Brand" : "minecraft:brand";
        Updater.currentVersion = plugin.getDescription().getVersion();
        createConfig();
        plugin.reloadConfig();
        debugLogger = new DebugLogger(plugin.getDataFolder().getPath(), plugin.getConfig().getBoolean("debug"));
        logger = new Logger(plugin.getLogger(), debugLogger);
        updateConfig();
        // Runs after updateConfig because the step from version 12 moves lists.yml into the lists
        // folder.
        listManager.loadLists();
        // The returned result is discarded; each missing key is only logged.
        checkGroups();
        database = new Database(getDataFolder().toPath(), this);

        // This check runs after the database is opened, so a failure here still leaves disable
        // with a connection to close.
        if (!ProtocolLibrary.getPlugin().getDescription().getVersion().startsWith("5.")) {
            getLogger().error("Incompatible ProtocolLib version detected. Please use version 5.x");
            plugin.getPluginLoader().disablePlugin(plugin);
            return;
        }
        // One listener handles both the client request and the server response for tab completion,
        // asynchronously and at the highest priority.
        ProtocolLibrary.getProtocolManager().addPacketListener(new TabcompleteListener(this,
                ListenerPriority.HIGHEST,
                Arrays.asList(PacketType.Play.Server.TAB_COMPLETE, PacketType.Play.Client.TAB_COMPLETE),
                ListenerOptions.ASYNC));
        // The command suggestion handler is registered and started only on non-legacy servers.
        if (!isLegacy()) {
            ProtocolLibrary.getProtocolManager().getAsynchronousManager().registerAsyncHandler(new CommandSuggestionListener(this)).start();
        }
        initListeners();
        // The executor and the tab completer are two separate PlHideCmd instances.
        plugin.getCommand("plhide").setExecutor(new PlHideCmd(this));
        plugin.getCommand("plhide").setTabCompleter(new PlHideCmd(this));
        // The update check runs off the main thread; the metrics are then created back on the main
        // thread through runTask.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Updater.updatecheck(false).ifPresent(s -> getLogger().info(s));
            Bukkit.getScheduler().runTask(plugin, () -> {
                Metrics metrics = new Metrics(plugin, 5014);
                // The chart lambdas are evaluated each time bStats collects data, so they report
                // the current player count and config values rather than the values at startup.
                metrics.addCustomChart(new SingleLineChart("players", () -> Bukkit.getOnlinePlayers().size()));
                metrics.addCustomChart(new SingleLineChart("servers", () -> 1));
                metrics.addCustomChart(new SimplePie("op-protection", () -> String.valueOf(plugin.getConfig().getBoolean("op-protection"))));
                metrics.addCustomChart(new SimplePie("update-notify", () -> String.valueOf(plugin.getConfig().getBoolean("update-notify"))));
            });

        });


        // addToOutgoing is a non-public method of the messenger, reached by reflection to register
        // the brand channel as outgoing; on failure enable logs it and carries on.
        try {
            Method addToOutgoing = plugin.getServer().getMessenger().getClass().getDeclaredMethod("addToOutgoing", Plugin.class, String.class);
            addToOutgoing.setAccessible(true);
            addToOutgoing.invoke(plugin.getServer().getMessenger(), plugin, getBrandChannel());
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            getLogger().error("Failed to register brand channel");
            e.printStackTrace();
        }

        // proxy-mode defaults to false; when true, the tab channel is registered in both
        // directions, with incoming messages going to pluginMessageHandler.
        if (plugin.getConfig().getBoolean("proxy-mode", false)) {
            isUsingProxy = true;
            plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, "plhidepro:tab");
            plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, "plhidepro:tab", pluginMessageHandler);
        }
        // Reading the command map is deferred to a later main-thread tick rather than done inline
        // during enable, and the proxy task starts only after that map has been read once.
        Bukkit.getScheduler().runTask(plugin, () -> {
            setPluginCommandsInfo();
            if (isUsingProxy) pluginMessageHandler.startPluginCommandsTask();
        });

        // The LuckPerms hook is set up only when that plugin is loaded.
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") != null) {
            LuckPermsListener.init(plugin);
        }
    }

    /**
     * The debug logger and the database are null-checked because enable can return early before
     * they are created.
     */
    void disable() {
        if (debugLogger != null) {
            debugLogger.close();
        }
        // Called without a null check because the handler is created in the constructor.
        pluginMessageHandler.disableTask();
        if (database != null) database.closeConnection();
    }

    public NMS_Version getNMS_Version() {
        return nmsVersion;
    }

    private void initListeners() {
        PluginManager pm = Bukkit.getPluginManager();
        pm.registerEvents(new JoinListener(this), plugin);
        pm.registerEvents(new CommandListener(this), plugin);
        // One OpListener serves the events and the timer, so a reload's setAllowedOperators reaches
        // both.
        opListener = new OpListener(this);
        pm.registerEvents(opListener, plugin);
        // The checker is started only after the same instance has been registered for events.
        opListener.startOpChecker();
    }

    void createConfig() {
        // The bundled default is written only when config.yml is absent, so an existing file is
        // never overwritten here.
        if (!new File(plugin.getDataFolder(), "config.yml").exists()) {
            plugin.saveDefaultConfig();
        }
    }

    /**
     * On every call this rewrites config_with_explanations.yml from the bundled config.yml,
     * whatever the stored version is. If the stored version is older, it backs up config.yml and
     * migrates one version per loop pass. A missing "version" key reads as 0, giving a backup
     * named config-old-0.yml, and versions below 9 just count up through the loop. Example: stored
     * 10 renames included-groups and saves 11, then converts bungee-mode and saves 12, then moves
     * lists.yml and saves 13.
     */
    private void updateConfig() {
        int currentVersion = plugin.getConfig().getInt("version");
        ILogger logger = getLogger();
        File pluginfolder = plugin.getDataFolder();
        File backupfolder = new File(pluginfolder, "backups");
        File configfile = new File(plugin.getDataFolder(), "config_with_explanations.yml");
        try (InputStream in = plugin.getResource("config.yml"); OutputStream out = new FileOutputStream(configfile)) {
            configfile.createNewFile();
            ByteStreams.copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (currentVersion < CONFIG_VERSION) {
            // mkdir creates only the backups level, which is enough because the data folder
            // already holds config.yml.
            backupfolder.mkdir();
            try {
                logger.warn("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§eNew config version available. Creating backup with the name §cconfig-old-" + currentVersion + ".yml in the backups folder");
                // The backup is copied from the file on disk before any in-memory changes are
                // saved, and REPLACE_EXISTING overwrites an earlier backup of the same version.
                Files.copy(Paths.get(pluginfolder + "/config.yml"), Paths.get(backupfolder + "/config-old-" + currentVersion + ".yml"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileConfiguration config = plugin.getConfig();
            while (currentVersion < CONFIG_VERSION) {
                switch (currentVersion) {
                    case 9:

                        // Setting a path to null removes the key from the Bukkit configuration.
                        config.set("block-plugin-named-commands-tabcomplete", null);
                        config.set("block-plugin-named-commands-execution", null);

                        @Nullable ConfigurationSection groups = config.getConfigurationSection("groups");
                        Set<String> keys = groups.getKeys(false);
                        for (String group : keys) {
                            groups.set(group + ".group-mode-commands", null);
                            groups.set(group + ".group-mode-tabcomplete", null);
                        }
                        break;

                    case 10:
                        @Nullable ConfigurationSection groups2 = config.getConfigurationSection("groups");
                        Set<String> keys2 = groups2.getKeys(false);
                        for (String group : keys2) {
                            // The old list is copied under the new key before the old key is
                            // removed; if the old key is absent, getList yields null and the new
                            // key is left unset.
                            groups2.set(group + ".inherited-groups", groups2.getList(group + ".included-groups"));
                            groups2.set(group + ".included-groups", null);
                        }
                        break;
                    case 11:
                        // getBoolean returns false when bungee-mode is absent, so proxy-mode
                        // becomes false in that case.
                        boolean usingBungeeMode = config.getBoolean("bungee-mode");
                        config.set("bungee-mode", null);
                        config.set("proxy-mode", usingBungeeMode);
                        config.set("ip", null);
                        config.set("port", null);
                        break;

                    case 12:
                        config.set("auto_lowercase_base_commands", true);

                        // The old lists.yml sits in the data folder root and is moved to
                        // lists/lists.yml; a failed move is logged but the version is still bumped
                        // past 12.
                        Path listsfile = Paths.get(getDataFolder().toPath().resolve("lists.yml").toUri());
                        Path listsFolder = getDataFolder().toPath().resolve("lists");
                        listsFolder.toFile().mkdirs();
                        Path newListsFile = Paths.get(listsFolder.resolve("lists.yml").toUri());

                        try {
                            Files.move(listsfile, newListsFile, StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException e) {
                            e.printStackTrace();
                            getLogger().error("Automatically migrating the lists.yml failed. Please move the lists.yml manually into the lists folder!");
                        }

                        break;
                }
                // Saving after each step keeps the finished steps on disk even if a later step
                // throws.
                currentVersion++;
                config.set("version", currentVersion);
                plugin.saveConfig();
            }
        }
    }

    /**
     * Checks that a default group exists and that every group defines commands, tabcomplete,
     * priority, blocked-command-message and inherited-groups. It logs every missing key instead of
     * stopping at the first, and returns false if any is missing.
     */
    public boolean checkGroups() {
        ConfigurationSection groups = getPlugin().getConfig().getConfigurationSection("groups");

        ILogger logger = getLogger();
        boolean correct = true;
        if (!groups.isSet("default")) {
            logger.error("default group is missing");
            correct = false;
        }
        Set<String> keys = groups.getKeys(false);
        for (String group : keys) {
            if (!groups.isSet(group + ".commands")) {
                logger.error("The list commands is missing for the group " + group);
                correct = false;
            }
            if (!groups.isSet(group + ".tabcomplete")) {
                logger.error("The list tabcomplete is missing for the group " + group);
                correct = false;
            }
            if (!groups.isSet(group + ".priority")) {
                logger.error("The option priority is missing for the group " + group);
                correct = false;
            }
            if (!groups.isSet(group + ".blocked-command-message")) {
                logger.error("The option blocked-command-message is missing for the group " + group);
                correct = false;
            }
            if (!groups.isSet(group + ".inherited-groups")) {
                logger.error("The option inherited-groups is missing for the group " + group);
                correct = false;
            }

        }
        return correct;
    }

    public PluginMessageHandler getPluginMessageHandler() {
        return pluginMessageHandler;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    @Override
    public IConfig getConfig() {
        // A new wrapper is built over the plugin's current Bukkit config on each call, so callers
        // see values from after a reload.
        return new Config(getPlugin().getConfig());
    }

    @Override
    public IConfig getConfig(File path) {
        // Each call builds a new ConfigHandler for the given file and wraps the configuration it
        // returns.
        ConfigHandler configHandler = new ConfigHandler(path, this);
        return new Config(configHandler.getConfiguration());
    }

    public OpListener getOpListener() {
        return opListener;
    }

    @Override
    public File getDataFolder() {
        return plugin.getDataFolder();
    }

    @Override
    public CommandsListManager getListManager() {
        return listManager;
    }

    @Override
    public Database getDatabase() {
        return database;
    }
}
