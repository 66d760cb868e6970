/*
 * Runs PlHidePro on a Velocity proxy. The proxy builds the class through the injected constructor
 * and then fires the initialize event, which does the real setup in a fixed order: publish this
 * instance, load or create config.yml, build the debug and slf4j loggers, load the command lists,
 * check the groups, then register listeners, the plhidepro:tab channel, the plhide-velocity
 * command and the Protocolize packet listeners. Until that event the config, logger and debug
 * logger fields are null, so their getters return null. The shutdown event closes the debug
 * logger.
 */
package eu.zalbevo.plhidepro.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Dependency;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import dev.simplix.protocolize.api.Protocolize;
import dev.simplix.protocolize.api.providers.PacketListenerProvider;

import eu.zalbevo.plhidepro.PlHidePro;
import eu.zalbevo.plhidepro.PlHideProvider;
import eu.zalbevo.plhidepro.miscellaneous.CommandsListManager;
import eu.zalbevo.plhidepro.miscellaneous.Database;
import eu.zalbevo.plhidepro.miscellaneous.DebugLogger;
import eu.zalbevo.plhidepro.miscellaneous.IConfig;
import eu.zalbevo.plhidepro.miscellaneous.ILogger;
import eu.zalbevo.plhidepro.miscellaneous.LuckPermsListener;
import eu.zalbevo.plhidepro.util.Updater;
import eu.zalbevo.plhidepro.velocity.impl.Logger;
import eu.zalbevo.plhidepro.velocity.impl.VelocityConfig;
import eu.zalbevo.plhidepro.velocity.listener.BrandChannelListener;
import eu.zalbevo.plhidepro.velocity.listener.CommandHandler;
import eu.zalbevo.plhidepro.velocity.listener.JoinLeaveListener;
import eu.zalbevo.plhidepro.velocity.listener.SuggestionListener;
import eu.zalbevo.plhidepro.velocity.listener.TabCompleteRequestListener;
import eu.zalbevo.plhidepro.velocity.listener.TabCompleteResponseListener;
import eu.zalbevo.plhidepro.velocity.listener.VelocityPluginMessageHandler;
import eu.zalbevo.plhidepro.velocity.miscellaneous.ConfigHandler;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import ninja.leaping.configurate.ConfigurationNode;

/**
 * Velocity entry point, built by the proxy through the injected constructor.
 */
@Plugin(id = "plhidepro", name = "PlHidePro", version = "1.0.0", authors = {"ExampleDev"},
        dependencies = {@Dependency(id = "protocolize"), @Dependency(id = "luckperms", optional = true)})
public class PlHideProVelocity implements PlHidePro {

    // Set by the first constructor call and never reset in this class, so a second construction
    // throws IllegalStateException and getInstance keeps returning the first object.
    private static PlHideProVelocity instance;
    private final ProxyServer server;
    private final org.slf4j.Logger slf4jLogger;
    private final Path dataDirectory;
    private final VelocityPluginMessageHandler pluginMessageHandler;
    // Built while the fields initialize, before the constructor body runs; it holds no lists until
    // loadLists is called in onProxyInitialize.
    private final CommandsListManager commandsListManager = new CommandsListManager(this);
    // UUID to server name, a ConcurrentHashMap so callers on different threads can read and write
    // without a shared lock; this class only creates it and hands it out through
    // getPlayerCurrentServerMap.
    private final Map<UUID, String> playerCurrentServerMap = new ConcurrentHashMap<>();
    // This field and the three below stay null until onProxyInitialize assigns them.
    private ConfigHandler configHandler;
    private IConfig config;
    private DebugLogger debugLogger;
    private Logger logger;

    @Inject
    public PlHideProVelocity(ProxyServer server, org.slf4j.Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.slf4jLogger = logger;
        this.dataDirectory = dataDirectory;
        // Only one instance is allowed per JVM, as on BungeeCord.
        if (instance == null) {
            instance = this;
        } else throw new IllegalStateException();
        // Created here rather than in the initialize handler, so getPluginMessageHandler works
        // from construction on; it only starts receiving events once it is registered in
        // onProxyInitialize.
        pluginMessageHandler = new VelocityPluginMessageHandler(this);
    }

    public static PlHideProVelocity getInstance() {
        return instance;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // Done before any other step of the handler, so the instance is already published when the
        // later steps run.
        PlHideProvider.setPlHidePro(this);
        getDataFolder().mkdirs();
        configHandler = new ConfigHandler(new File(getDataFolder(), "config.yml"));
        // The config must be loaded before the next line, which reads the debug flag from it.
        loadConfig();
        debugLogger = new DebugLogger(getDataFolder().getPath(), getConfig().getBoolean("debug"));
        // The logger wraps the debug logger, so getLogger() returns null for everything that runs
        // above this line, loadConfig included.
        logger = new Logger(slf4jLogger, debugLogger);
        // Taken from the version in the @Plugin annotation, so it is 1.0.0 here; null if the
        // description has no version.
        Updater.currentVersion = getPluginDescription().getVersion().orElse(null);

        // Lists are loaded before the group check and before any listener is registered.
        commandsListManager.loadLists();
        // The check only logs; a failed check skips the success line but does not stop the
        // registrations below.
        if (checkGroups()) {
            getLogger().info("Config check passed");
        }

        server.getEventManager().register(this, new JoinLeaveListener(this));
        server.getEventManager().register(this, new SuggestionListener(this));
        server.getEventManager().register(this, pluginMessageHandler);
        // Registers plhidepro:tab with the channel registrar so the proxy handles plug-in messages
        // on it.
        server.getChannelRegistrar().register(MinecraftChannelIdentifier.from("plhidepro:tab"));
        final CommandManager commandManager = server.getCommandManager();
        commandManager.register(commandManager.metaBuilder("plhide-velocity").plugin(this).build(), new PlHideVelocityCmd(this));

        final PacketListenerProvider listenerProvider = Protocolize.listenerProvider();
        // One handler shared by the three inner listeners below; each is created with
        // commandHandler.new, so all three are bound to this same instance.
        final CommandHandler commandHandler = new CommandHandler(this);
        listenerProvider.registerListener(new BrandChannelListener(this));
        listenerProvider.registerListener(commandHandler.new KeyedCommandListener());
        listenerProvider.registerListener(commandHandler.new SessionCommandListener());
        listenerProvider.registerListener(commandHandler.new LegacyCommandListener());
        listenerProvider.registerListener(new TabCompleteRequestListener());
        listenerProvider.registerListener(new TabCompleteResponseListener(this));

        // LuckPerms is declared as an optional dependency, so the listener is set up only when
        // that plug-in is actually loaded.
        if (hasLuckPerms()) {
            LuckPermsListener.init(this);
        }
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // debugLogger is assigned only in onProxyInitialize, so this expects that event to have
        // run first.
        debugLogger.close();
    }

    /**
     * Writes the bundled default proxy config when config.yml is missing, then (re)loads it.
     */
    public void loadConfig() {
        // The bundled proxy-config.yml is written only when exists() reports that config.yml is
        // missing.
        if (!configHandler.exists()) {
            configHandler.createDefaultFile("proxy-config.yml");
        }
        configHandler.load();
        // Each call builds a new VelocityConfig over the freshly loaded configuration and replaces
        // the one getConfig returns.
        config = new VelocityConfig(configHandler.getConfiguration());
    }

    /**
     * The same checks as on BungeeCord: every problem is logged, the result tells whether all
     * passed.
     */
    public boolean checkGroups() {
        // If there is no groups section, its children map is empty, so only the missing-default
        // error can be reported.
        final ConfigurationNode groups = getRootConfigurationNode().getNode("groups");
        final ILogger logger = getLogger();
        boolean everythingFine = true;
        if (groups.getNode("default").isVirtual()) {
            logger.error("default group is missing");
            everythingFine = false;
        }
        // Checks every group and does not stop at the first error. For example, a group with
        // servers.all.commands but no servers.fallback.commands passes the first check, while a
        // group with neither list fails it.
        for (Map.Entry<Object, ? extends ConfigurationNode> entry : groups.getChildrenMap().entrySet()) {
            final String group = entry.getKey().toString();
            final ConfigurationNode node = entry.getValue();
            if (node.getNode("servers", "fallback", "commands").isVirtual() && node.getNode("servers", "all", "commands").isVirtual()) {
                logger.error("A fallback or \"all\" list is missing at the commands section in group " + group +
                        ". Please add one of the lists mentioned");
                everythingFine = false;
            }
            if (node.getNode("servers", "fallback", "tabcomplete").isVirtual() && node.getNode("servers", "all", "tabcomplete").isVirtual()) {
                logger.error("A fallback or \"all\" list is missing at the tabcomplete section in group " + group +
                        ". Please add one of the lists mentioned");
                everythingFine = false;
            }
            // Each missing option gets its own error line, so a group lacking two of these options
            // produces two lines.
            for (String option : new String[]{"priority", "blocked-command-message", "enabled_servers", "inherited-groups"}) {
                if (node.getNode(option).isVirtual()) {
                    logger.error("The option " + option + " is missing for the group " + group);
                    everythingFine = false;
                }
            }
        }
        return everythingFine;
    }

    /**
     * @return whether the LuckPerms plug-in is loaded on the proxy
     */
    public boolean hasLuckPerms() {
        // Checks by the id "luckperms", the same id declared as the optional dependency.
        return server.getPluginManager().isLoaded("luckperms");
    }

    public ProxyServer getServer() {
        return server;
    }

    public PluginDescription getPluginDescription() {
        // Throws IllegalStateException if the plugin manager has no container for this instance.
        return server.getPluginManager().fromInstance(this).orElseThrow(IllegalStateException::new).getDescription();
    }

    // Returns the raw configurate root, which checkGroups reads, while getConfig returns the
    // IConfig wrapper; both are null before initialization.
    public ConfigurationNode getRootConfigurationNode() {
        return configHandler.getConfiguration();
    }

    public ConfigHandler getConfigHandler() {
        return configHandler;
    }

    public DebugLogger getDebugLogger() {
        return debugLogger;
    }

    public VelocityPluginMessageHandler getPluginMessageHandler() {
        return pluginMessageHandler;
    }

    public Map<UUID, String> getPlayerCurrentServerMap() {
        return playerCurrentServerMap;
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
    public IConfig getConfig(File file) {
        // Builds a new VelocityConfig on every call; nothing is cached.
        return new VelocityConfig(file);
    }

    @Override
    public File getDataFolder() {
        return dataDirectory.toFile();
    }

    @Override
    public CommandsListManager getListManager() {
        return commandsListManager;
    }

    @Override
    public Database getDatabase() {
        return null;
    }
}
