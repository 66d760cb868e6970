/*
 * Edits the command tree packets that the proxy sends to players, using SuggestionEditor for the
 * player each packet is bound to. Non-legacy players are queued by UUID at post-login. A Commands
 * packet with no player attached is cancelled, and its root is then sent on an async task to each
 * queued player still connected, emptying the queue. A packet with a player removes that player
 * from the queue and is edited in place.
 */
package eu.zalbevo.plhidepro.bungee.listeners;

import com.mojang.brigadier.tree.RootCommandNode;

import dev.simplix.protocolize.api.Direction;
import dev.simplix.protocolize.api.listener.AbstractPacketListener;
import dev.simplix.protocolize.api.listener.PacketReceiveEvent;
import dev.simplix.protocolize.api.listener.PacketSendEvent;

import eu.zalbevo.plhidepro.bungee.PlHideProBungee;
import eu.zalbevo.plhidepro.bungee.impl.PlHideBungeePlayer;
import eu.zalbevo.plhidepro.modifier.SuggestionEditor;

import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.protocol.packet.Commands;

public class CommandSuggestionListener extends AbstractPacketListener<Commands> implements Listener {
    /**
     * Concurrent because the event thread fills it and a scheduler task drains it.
     */
    private static final Set<UUID> pendingLoginPlayerList = ConcurrentHashMap.newKeySet();
    private final PlHideProBungee plhide;

    public CommandSuggestionListener(PlHideProBungee plhide) {
        super(Commands.class, Direction.UPSTREAM, Integer.MAX_VALUE - 1);
        this.plhide = plhide;
    }

    @EventHandler
    public void onConnect(PostLoginEvent event) {
        if (!event.getPlayer().getPendingConnection().isLegacy()) {
            pendingLoginPlayerList.add(event.getPlayer().getUniqueId());
        }
    }

    @Override
    public void packetSend(PacketSendEvent<Commands> event) {

        final RootCommandNode root = event.packet().getRoot();

        if (event.player() == null) { // No player attached to the packet: forward the commands to the players who just logged in
            ProxyServer.getInstance().getScheduler().runAsync(plhide.getPlugin(), () -> {

                Iterator<UUID> iterator = pendingLoginPlayerList.iterator();

                while (iterator.hasNext()) {
                    ProxiedPlayer player = ProxyServer.getInstance().getPlayer(iterator.next());

                    if (player != null && player.getPendingConnection().isConnected()) {
                        // A new Commands packet wrapping the same root is written straight to the
                        // player's connection.
                        player.getPendingConnection().unsafe().sendPacket(new Commands(root));
                    }
                    // Each entry is removed whether or not the packet was sent, so disconnected
                    // players are dropped from the queue too.
                    iterator.remove();
                }
            });
            event.cancelled(true);
            return;
        }

        final ProxiedPlayer proxiedPlayer = event.player().handle();
        // Removing the UUID here means a later packet with no player does not send to this player
        // as well.
        pendingLoginPlayerList.remove(proxiedPlayer.getUniqueId());

        final PlHideBungeePlayer player;

        if (plhide.getPlayerManager().isRegistered(proxiedPlayer)) {
            player = plhide.getPlayerManager().getPlHidePlayer(proxiedPlayer);
        } else {
            event.cancelled(true);
            plhide.getLogger().warn(String.format("Received a commands suggestion request from %s even though he is not registered. Aborting request", proxiedPlayer.getName()));
            return;
        }

        // The root node is edited in place for this player, then set back on the packet.
        SuggestionEditor.editSuggestion(root, player);

        event.packet().setRoot(root);
    }

    @Override
    public void packetReceive(PacketReceiveEvent<Commands> event) {

    }
}
