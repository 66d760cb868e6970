/*
 * Rewrites tab-completion responses before they reach the client. Each response is paired with the
 * last request text that TabCompleteRequestListener stored for the player. For command input the
 * offered texts go through TabCompleteEditor and the offers are rebuilt from the edited list
 * without duplicates; for other input, clients at protocol 393 or later get no offers and older
 * ones lose offers starting with "/".
 */
package eu.zalbevo.plhidepro.velocity.listener;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.proxy.protocol.packet.TabCompleteResponsePacket;

import dev.simplix.protocolize.api.Direction;
import dev.simplix.protocolize.api.listener.AbstractPacketListener;
import dev.simplix.protocolize.api.listener.PacketReceiveEvent;
import dev.simplix.protocolize.api.listener.PacketSendEvent;
import dev.simplix.protocolize.api.player.ProtocolizePlayer;

import eu.zalbevo.plhidepro.api.player.PlHidePlayer;
import eu.zalbevo.plhidepro.modifier.TabCompleteEditor;
import eu.zalbevo.plhidepro.velocity.PlHideProVelocity;

import java.util.ArrayList;
import java.util.List;

public class TabCompleteResponseListener extends AbstractPacketListener<TabCompleteResponsePacket>{

    private final PlHideProVelocity plhide;
    public TabCompleteResponseListener(PlHideProVelocity plhide) {
        super(TabCompleteResponsePacket.class, Direction.UPSTREAM, 1);
        this.plhide = plhide;
    }

    @Override
    public void packetReceive(PacketReceiveEvent<TabCompleteResponsePacket> event) {}

    @Override
    public void packetSend(PacketSendEvent<TabCompleteResponsePacket> event) {
        final ProtocolizePlayer protocolizePlayer = event.player();
        final Player player = protocolizePlayer.handle();
        if (!plhide.getPlayerManager().isRegistered(player)){
            event.cancelled(true);
            plhide.getLogger().warn(String.format("Received a tabcompletion request from %s even though he is not registered. Aborting completion", player.getUsername()));
            return;
        }
        final PlHidePlayer plHidePlayer = plhide.getPlayerManager().getPlHidePlayer(player);
        // Precondition: a request from this player must already be stored, since message is used
        // below without a null check.
        final String message = TabCompleteRequestListener.inputMessageMap.get(protocolizePlayer.uniqueId());
        final List<TabCompleteResponsePacket.Offer> completions = event.packet().getOffers();
        final boolean isCommand = message.startsWith("/");
        if (isCommand) {
            final List<String> completedCommands = new ArrayList<>(completions.size());
            for (TabCompleteResponsePacket.Offer offer : completions) {
                completedCommands.add(offer.getText());
            }
            // The packet's own offer list is cleared and refilled, so the client gets only what
            // the editor leaves.
            completions.clear();
            String query;
            // Both forms start with "/"; at protocol 393 or later "/pl" becomes "pl", while older
            // clients keep "/pl" and the editor is switched to legacy mode.
            if (player.getProtocolVersion().getProtocol() >= 393)
                query = message.substring(1);
            else
                query = message;
            final TabCompleteEditor tabCompleteEditor = new TabCompleteEditor(plHidePlayer, query, completedCommands);

            if (player.getProtocolVersion().getProtocol() < 393)
                tabCompleteEditor.setLegacyCompletion();
            tabCompleteEditor.change();
            // distinct removes repeated texts, keeping the first of each, so the order from the
            // editor stays the same.
            completedCommands.stream().distinct().forEach(completion -> completions.add(new TabCompleteResponsePacket.Offer(completion)));
        }
        else {
            // Newer clients get no offers for plain chat; older ones keep offers without a leading
            // "/", such as player names.
            if (player.getProtocolVersion().getProtocol() >= 393){
                completions.clear();
                return;
            }
            completions.removeIf(offer -> offer.getText().startsWith("/"));
        }
    }
}
