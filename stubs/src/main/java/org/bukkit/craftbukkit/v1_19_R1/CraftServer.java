// Stand-in for CraftBukkit's CraftServer: the stand-in server's players, commands and plug-in channels.
package org.bukkit.craftbukkit.v1_19_R1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.StandardMessenger;
import org.bukkit.scheduler.BukkitScheduler;

public class CraftServer implements Server {
    private final SimpleCommandMap commandMap = new SimpleCommandMap(this);
    private final StandardMessenger messenger = new StandardMessenger();
    /** Every player seen so far by lowercase name, online or not (operators may be offline). */
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final String bukkitVersion;
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler;
    private final ConsoleCommandSender console;
    private final Thread mainThread = Thread.currentThread();

    public CraftServer(String bukkitVersion, PluginManager pluginManager, BukkitScheduler scheduler, ConsoleCommandSender console) {
        this.bukkitVersion = bukkitVersion;
        this.pluginManager = pluginManager;
        this.scheduler = scheduler;
        this.console = console;
    }

    public SimpleCommandMap getCommandMap() { return commandMap; }

    /** The known players, by lowercase name; guard with synchronized on the map. */
    public Map<String, Player> getPlayerMap() { return players; }

    private Collection<Player> known() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    @Override public String getName() { return "CraftBukkit"; }

    @Override
    public String getVersion() {
        // ProtocolLib runs as on 1.19.2 whatever version getBukkitVersion reports to plug-ins.
        return "git-Spigot-standin (MC: 1.19.2)";
    }

    @Override public String getBukkitVersion() { return bukkitVersion; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return known().stream().filter(Player::isOnline).toList(); }

    @Override
    public Player getPlayer(String name) {
        Player player;
        synchronized (players) {
            player = players.get(name.toLowerCase());
        }
        // Only an exact name, ignoring case, matches here; Bukkit's getPlayer falls back to an
        // online player whose name starts with the given text.
        return player != null && player.isOnline() ? player : null;
    }

    /**
     * Fixed false here; CraftBukkit reports the server's online-mode setting.
     */
    @Override public boolean getOnlineMode() { return false; }
    /**
     * Only operators among the players in the map are found; CraftBukkit builds the set from the
     * server's whole operator list.
     */
    @Override public Set<OfflinePlayer> getOperators() { return new HashSet<>(known().stream().filter(Player::isOp).toList()); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public Messenger getMessenger() { return messenger; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand pluginCommand ? pluginCommand : null;
    }
}
