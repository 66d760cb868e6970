// Stand-in for Bukkit's Player (only the members called).
package org.bukkit.entity;

import java.net.InetSocketAddress;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

public interface Player extends Entity, OfflinePlayer, PluginMessageRecipient {
    InetSocketAddress getAddress();
    void kickPlayer(String message);
    void updateCommands();
}
