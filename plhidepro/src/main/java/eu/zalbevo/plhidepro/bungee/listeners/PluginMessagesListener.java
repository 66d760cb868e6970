/*
 * Replaces the server brand plugin message sent to a player with a brand built from configuration,
 * when replace-f3-server-brand is enabled. The text comes from f3-server-brand, with %server% set
 * to the player's current server name. If the player has no server yet, the outgoing packet is
 * cancelled. A repeating task then sends the replacement once a server is known.
 */
package eu.zalbevo.plhidepro.bungee.listeners;

import dev.simplix.protocolize.api.Direction;
import dev.simplix.protocolize.api.Protocolize;
import dev.simplix.protocolize.api.listener.AbstractPacketListener;
import dev.simplix.protocolize.api.listener.PacketReceiveEvent;
import dev.simplix.protocolize.api.listener.PacketSendEvent;
import dev.simplix.protocolize.api.player.ProtocolizePlayer;

import eu.zalbevo.plhidepro.bungee.PlHideProBungee;
import eu.zalbevo.plhidepro.util.ByteBufSerializer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.protocol.packet.PluginMessage;

public class PluginMessagesListener extends AbstractPacketListener<PluginMessage> {

    private final PlHideProBungee plhide;

    public PluginMessagesListener(PlHideProBungee plhide) {
        super(PluginMessage.class, Direction.UPSTREAM, 1);
        this.plhide = plhide;
    }

    @Override
    public void packetReceive(PacketReceiveEvent<PluginMessage> event) {

    }

    @Override
    public void packetSend(PacketSendEvent<PluginMessage> event) {
        PluginMessage packet = event.packet();
        final ProxiedPlayer player = event.player().handle();
        // The brand channel name is looked up per player, so only packets on that player's channel
        // are touched.
        final String brandTag = plhide.getBrandChannel(player);

        if (packet.getTag().equals(brandTag)) {
            if (!plhide.getConfig().getBoolean("replace-f3-server-brand")) return;

            if (player.getServer() == null) {
                event.cancelled(true);
                resendPacketLater(player, brandTag);
                return;
            }

            // The packet is swapped for a new one rather than having its data edited.
            event.packet(getPluginMessage(player, brandTag));
        }
    }

    private void resendPacketLater(ProxiedPlayer proxiedPlayer, String brandTag) {
        // Holds the task so the lambda can cancel itself. The reference is set only after schedule
        // returns, hence the null check below.
        AtomicReference<ScheduledTask> atomicReference = new AtomicReference<>();

        // Polls every 100 ms, starting after 100 ms, until the player has a server or has
        // disconnected.
        atomicReference.set(ProxyServer.getInstance().getScheduler().schedule(plhide.getPlugin(), () -> {
            if (!proxiedPlayer.isConnected()) {
                if (atomicReference.get() != null) atomicReference.get().cancel();
                return;
            }

            if (proxiedPlayer.getServer() == null) return;

            ProtocolizePlayer protocolizePlayer = Protocolize.playerProvider().player(proxiedPlayer.getUniqueId());
            if (protocolizePlayer != null) {
                protocolizePlayer.sendPacket(getPluginMessage(proxiedPlayer, brandTag));
            }
            atomicReference.get().cancel();

        }, 100, 100, TimeUnit.MILLISECONDS));
    }

    private PluginMessage getPluginMessage(ProxiedPlayer player, String brandTag) {
        String serverBrand = plhide.getColoredConfigString("f3-server-brand")
                .replace("%server%", player.getServer().getInfo().getName()) + ChatColor.RESET;

        return new PluginMessage(brandTag, ByteBufSerializer.getByteArray(serverBrand), true);
    }
}
