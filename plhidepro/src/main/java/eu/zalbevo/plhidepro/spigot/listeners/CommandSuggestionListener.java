/*
 * Rewrites the outgoing command-tree packet for each registered player on a server that is not
 * behind a proxy. The packet handle goes to a version-specific CommandSuggestion, which filters it
 * against the player's wrapper, and the result replaces the packet in a new container. Behind a
 * proxy, or on server versions without a filter, packets pass untouched.
 */
package eu.zalbevo.plhidepro.spigot.listeners;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import eu.zalbevo.plhidepro.api.player.PlHidePlayer;
import eu.zalbevo.plhidepro.spigot.PlHideProSpigot;
import eu.zalbevo.plhidepro.spigot.impl.CommandSuggestionV1_19_R1;
import eu.zalbevo.plhidepro.spigot.suggestion.CommandSuggestion;

import org.bukkit.entity.Player;

/**
 * Filters the command tree (COMMANDS packet) per player; registered as an asynchronous listener.
 */
public class CommandSuggestionListener extends PacketAdapter {

    private final PlHideProSpigot plhide;
    /**
     * Null when the server version has no filter; onPacketSending checks for that before use.
     */
    private final CommandSuggestion commandSuggestion;

    public CommandSuggestionListener(PlHideProSpigot plhide) {
        // HIGHEST priority runs this after lower-priority packet listeners, so it sees their
        // changes to the tree.
        super(plhide.getPlugin(), ListenerPriority.HIGHEST, PacketType.Play.Server.COMMANDS);
        this.plhide = plhide;
        // Only 1.19 to 1.19.2 have a filter; on other versions the tree passes unchanged.
        switch (plhide.getNMS_Version()) {
            case V1_19_R1:
                commandSuggestion = new CommandSuggestionV1_19_R1();
                break;
            default:
                // Any other version leaves this null, which turns the listener off.
                commandSuggestion = null;
        }
    }

    @Override
    public void onPacketSending(PacketEvent event) {
        // Behind a proxy the proxy plug-in filters the tree.
        if (plhide.isUsingProxy() || commandSuggestion == null) return;

        Player player = event.getPlayer();
        if (!plhide.getPlayerManager().isRegistered(player)) {
            // Without a wrapper there is no group to filter by, so the player gets no tree at all.
            event.setCancelled(true);
            plhide.getLogger().warn(String.format("Received a commands suggestion request from %s even though he is not registered. Aborting request", player.getName()));
            return;
        }
        PlHidePlayer plHidePlayer = plhide.getPlayerManager().getPlHidePlayer(player);
        // Filtering works on the raw packet handle together with the wrapper, which carries the
        // player's group and modes.
        Object packet = commandSuggestion.filterPacket(event.getPacket().getHandle(), plHidePlayer);
        // A new container wraps the filtered handle and replaces the packet for this player's send
        // only.
        event.setPacket(new PacketContainer(PacketType.Play.Server.COMMANDS, packet));
    }
}
