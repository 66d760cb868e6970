// Stand-in for Bukkit's Player (only the members called).
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

public interface Player extends Entity, OfflinePlayer, PluginMessageRecipient {
    void kickPlayer(String message);

    void updateCommands();
}
