// Stand-in for Bukkit's Server interface (only the members called).
package org.bukkit;

import java.util.Collection;
import java.util.Set;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();
    String getVersion();
    String getBukkitVersion();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(String name);
    boolean getOnlineMode();
    Set<OfflinePlayer> getOperators();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    boolean isPrimaryThread();
    Messenger getMessenger();
    ConsoleCommandSender getConsoleSender();
    PluginCommand getPluginCommand(String name);
}
