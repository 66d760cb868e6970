package eu.zalbevo.plhidepro.velocity.listener;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.proxy.protocol.packet.PluginMessagePacket;

import dev.simplix.protocolize.api.Direction;
import dev.simplix.protocolize.api.listener.AbstractPacketListener;
import dev.simplix.protocolize.api.listener.PacketReceiveEvent;
import dev.simplix.protocolize.api.listener.PacketSendEvent;

import eu.zalbevo.plhidepro.PlHidePro;
import eu.zalbevo.plhidepro.util.ByteBufSerializer;
import eu.zalbevo.plhidepro.velocity.PlHideProVelocity;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * Packet handler class for handling server -&gt; client distributed server-brand changes and replacing them with customized brand strings
 */
public class BrandChannelListener extends AbstractPacketListener<PluginMessagePacket> {

    private final PlHideProVelocity plhide;

    public BrandChannelListener(PlHideProVelocity plhide) {
        // Upstream direction with priority 1; the brand packet is rewritten in packetSend, so only
        // outgoing brand messages to the player are affected.
        super(PluginMessagePacket.class, Direction.UPSTREAM, 1);
        this.plhide = plhide;
    }

    @Override
    public void packetReceive(PacketReceiveEvent<PluginMessagePacket> event) {

    }
    @Override
    public void packetSend(PacketSendEvent<PluginMessagePacket> event) {
        final String channel = event.packet().getChannel();
        // The feature flag is read on every packet, so toggling the option in config takes effect
        // without re-registering the listener.
        if (!plhide.getRootConfigurationNode().getNode("replace-f3-server-brand").getBoolean()){
            return;
        }

        // Both the pre-1.13 name and the namespaced channel are matched, because which one arrives
        // depends on the client protocol.
        if (!channel.equals("MC|Brand") && !channel.equals("minecraft:brand")) {
            return;
        }

        if (event.player() == null) {
            return;
        }
        final Player player = event.player().handle();
        // The packet is replaced whole rather than edited, so the backend's own brand text never
        // reaches the client. The server name comes from the current-server map, which already
        // names the new server while ServerConnectedEvent runs (Velocity changes the current
        // connection only afterwards); with no entry, %server% stays unreplaced.
        event.packet(createBrandPacket(player, plhide.getPlayerCurrentServerMap().get(player.getUniqueId())));
    }

    /**
     * Creates the server brand packet
     * @param player the player to create the new server brand packet for
     * @param server the players current server name or null if not set
     * @return new packet
     */
    public static PluginMessagePacket createBrandPacket(Player player,String server){
        ByteBuf buffer;
        String channel;
        // Protocol 393 is the first version using namespaced channels, so older clients get
        // MC|Brand and newer ones minecraft:brand.
        if (player.getProtocolVersion().getProtocol() < 393) {
            channel = "MC|Brand";

        }
        else {
            channel = "minecraft:brand";
        }
        String brand = PlHideProVelocity.getInstance().getRootConfigurationNode().getNode("f3-server-brand").getString();

        // A missing config value yields an empty brand rather than a null pointer in the replace
        // and translate calls.
        if (brand == null) brand = "";
        if (server != null) {
            brand = brand.replace("%server%", server);
        }


        // The trailing §r resets formatting so colours from the configured brand do not bleed into
        // the text the client appends after it.
        buffer = Unpooled.wrappedBuffer(ByteBufSerializer.getByteArray(PlHidePro.translateColor(brand) + "§r"));


        return new PluginMessagePacket(channel, buffer);
    }

}
