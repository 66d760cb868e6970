// Stand-in for Bukkit's Messenger (only the members called).
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface Messenger {
    void registerOutgoingPluginChannel(Plugin plugin, String channel);
    PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
    boolean isOutgoingChannelRegistered(Plugin plugin, String channel);
    void dispatchIncomingMessage(Player source, String channel, byte[] message);
}
