/*
 * Rewrites tab-completion replies on a Spigot server through ProtocolLib packet hooks. Each
 * incoming completion request from a real, non-temporary player is stored lowercased under that
 * player's UUID. The matching outgoing reply is then paired with that stored text, and its
 * suggestion texts are passed to TabCompleteEditor and written back into the packet. The receive
 * hook must record a request before the send hook can edit the reply, because a reply with no
 * stored request is cancelled. Legacy servers carry plain string arrays, and newer ones carry
 * Brigadier Suggestions.
 */
package eu.zalbevo.plhidepro.spigot.listeners;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerOptions;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.injector.temporary.TemporaryPlayer;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;

import eu.zalbevo.plhidepro.api.player.PlHidePlayer;
import eu.zalbevo.plhidepro.modifier.TabCompleteEditor;
import eu.zalbevo.plhidepro.spigot.PlHideProSpigot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Listens to incoming/outgoing TabComplete-Packets and edits them as needed
 */
public class TabcompleteListener extends PacketAdapter {

    /**
     * Last tab-complete request per player UUID, lowercased; entries are overwritten by the next
     * request and never removed here. Concurrent, since packets arrive on several network threads.
     */
    private final ConcurrentHashMap<UUID, String> incomingCommand = new ConcurrentHashMap<>();
    private final PlHideProSpigot plhide;

    public TabcompleteListener(PlHideProSpigot plhide, ListenerPriority listenerPriority, Iterable<? extends PacketType> packets, ListenerOptions ... options) {
        super(plhide.getPlugin(), listenerPriority, packets, options);
        this.plhide = plhide;
    }

    /**
     * Save player commands to {@link #incomingCommand}
     * @param packetEvent PacketEvent
     */
    @Override
    public void onPacketReceiving(PacketEvent packetEvent) {
        // Only completion requests are recorded; every other incoming packet type passes through
        // untouched.
        if(packetEvent.getPacketType() == PacketType.Play.Client.TAB_COMPLETE) {
            if(plhide.isUsingProxy()) {
                return;
            }
            // A request without a player cannot be keyed by UUID, so it is dropped instead of
            // stored.
            if(packetEvent.getPlayer() == null) {
                plhide.getLogger().debug("Failed to read tabcomplete receive: Player is null");
                packetEvent.setCancelled(true);
                return;
            }

            // Handled like the null case, so no entry is ever stored for a temporary player.
            if(packetEvent.getPlayer() instanceof TemporaryPlayer) {
                plhide.getLogger().debug("Failed to read tabcomplete receive: Player is temporary");
                packetEvent.setCancelled(true);
                return;
            }

            // Legacy packets hold the typed text in their first String field; newer ones hold it
            // at generic field index 1, read through toString.
            if(plhide.isLegacy()) {
                incomingCommand.put(packetEvent.getPlayer().getUniqueId(), packetEvent.getPacket().getSpecificModifier(String.class).read(0).toLowerCase());
            } else {
                incomingCommand.put(packetEvent.getPlayer().getUniqueId(), packetEvent.getPacket().getModifier().read(1).toString().toLowerCase());
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onPacketSending(PacketEvent packetEvent) {
        // With a proxy in use, replies go out unchanged, matching the receive hook, which stores
        // nothing in that case.
        if(plhide.isUsingProxy()) {
            return;
        }
        if(packetEvent.getPlayer() == null) {
            plhide.getLogger().debug("Failed to edit tabcomplete send: Player is null");
            packetEvent.setCancelled(true);
            return;
        }
        
        PlHidePlayer plHidePlayer;
        PacketContainer packet = packetEvent.getPacket();
        String command;

        if(packetEvent.getPacketType() == PacketType.Play.Server.TAB_COMPLETE) {
            Player player = packetEvent.getPlayer();
            // Players unknown to the player manager get no completions at all, since the reply is
            // cancelled.
            if(!plhide.getPlayerManager().isRegistered(player)) {
                packetEvent.setCancelled(true);
                plhide.getLogger().warn(String.format("Received a tabcompletion request from %s even though he is not registered. Aborting completion", player.getName()));
                return;
            }

            plHidePlayer = plhide.getPlayerManager().getPlHidePlayer(player);

            // A reply with no stored request, for example because the receive hook skipped it, is
            // cancelled rather than sent unedited.
            command = incomingCommand.getOrDefault(player.getUniqueId(), "");
            if(command.isEmpty()) {
                packetEvent.setCancelled(true);
                return;
            }

            if(plhide.isLegacy()) {
                // In legacy mode only input starting with a slash is filtered; other input gets
                // its reply as is.
                if(!command.startsWith("/")) {
                    return;
                }
                
                // Copied into a mutable list because the editor's change() works on this list,
                // which is then written back as a new array.
                List<String> texts = new ArrayList<>(Arrays.asList(packet.getSpecificModifier(String[].class).read(0)));

                new TabCompleteEditor(plHidePlayer, command, texts)
                        .setLegacyCompletion()
                        .change();

                packet.getSpecificModifier(String[].class).write(0, texts.toArray(new String[0]));
                return;
            }


            // At least one character must follow the leading one, otherwise substring(1) would
            // leave an empty command.
            if(command.length() < 2) {
                packetEvent.setCancelled(true);
                return;
            }

            // The flag is taken before substring(1) drops the first character. Example: "/give
            // steve" becomes "give steve", lastIndexOf(" ") is 4, so the range runs from 6 to 11,
            // covering "steve" in the 11-character input; with no space the start is 1.
            boolean isLegacyCompletion = !command.startsWith("/");
            command = command.substring(1);

            //Range of the last argument in the original input (the leading character included)
            StringRange stringRange = new StringRange(command.lastIndexOf(" ")+2, command.length() + 1);

            Suggestions suggestions = (Suggestions)packet.getModifier().read(1);
            List<Suggestion> suggestionList = suggestions.getList();
            List<String> texts = new ArrayList<>();
            suggestionList.forEach(s -> texts.add(s.getText()));

            TabCompleteEditor tabCompleteEditor = new TabCompleteEditor(plHidePlayer, command, texts);
            if(isLegacyCompletion) {
                tabCompleteEditor.setLegacyCompletion();
            }

            tabCompleteEditor.change();

            // The packet's own list is cleared and refilled, giving every suggestion the
            // recomputed range, then wrapped in a new Suggestions with the same range.
            suggestionList.clear();
            texts.forEach(s -> suggestionList.add(new Suggestion(stringRange, s)));

            // An empty result cancels the packet, although the rewritten Suggestions is still
            // written into it.
            if(suggestionList.isEmpty()) {
                packetEvent.setCancelled(true);
            }
            packet.getModifier().write(1, new Suggestions(stringRange, suggestionList));
        }
    }
}
