// Stand-in for Bukkit's StandardMessenger: plug-in channels, outgoing and incoming.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class StandardMessenger implements Messenger {
    private final List<String> outgoing = new CopyOnWriteArrayList<>();
    private final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        if (channel.equals("minecraft:brand") || channel.equals("MC|Brand")) {
            throw new IllegalArgumentException("Reserved channel " + channel);
        }
        addToOutgoing(plugin, channel);
    }

    private void addToOutgoing(Plugin plugin, String channel) { outgoing.add(plugin.getName() + " " + channel); }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(this, plugin, channel, listener);
        // No channel-name validation here, unlike Bukkit.
        incoming.add(registration);
        return registration;
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(plugin.getName() + " " + channel);
    }

    @Override
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        // A throwing listener stops the rest here; Bukkit catches and logs each listener's error.
        incoming.stream().filter(r -> r.getChannel().equals(channel) && r.getPlugin().isEnabled())
                .forEach(r -> r.getListener().onPluginMessageReceived(channel, source, message));
    }
}
