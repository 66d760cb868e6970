package eu.zalbevo.plhidepro.velocity.listener;

import com.velocitypowered.proxy.protocol.packet.TabCompleteRequestPacket;

import dev.simplix.protocolize.api.Direction;
import dev.simplix.protocolize.api.listener.AbstractPacketListener;
import dev.simplix.protocolize.api.listener.PacketReceiveEvent;
import dev.simplix.protocolize.api.listener.PacketSendEvent;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TabCompleteRequestListener extends AbstractPacketListener<TabCompleteRequestPacket> {


    /**
     * Static and concurrent, as requests arrive on several network threads; keyed by player UUID, it
     * holds only the most recent request text per player, read by TabCompleteResponseListener to
     * know what the offers answer.
     */
    public static final ConcurrentHashMap<UUID, String> inputMessageMap = new ConcurrentHashMap<>();

    public TabCompleteRequestListener() {
        super(TabCompleteRequestPacket.class, Direction.UPSTREAM, 1);
    }

    @Override
    public void packetReceive(PacketReceiveEvent<TabCompleteRequestPacket> event) {
        TabCompleteRequestPacket requestPacket = event.packet();
       // Each request overwrites the previous one, so responses are paired with the latest input.
       inputMessageMap.put(event.player().uniqueId(),requestPacket.getCommand());
    }

    @Override
    public void packetSend(PacketSendEvent<TabCompleteRequestPacket> packetSendEvent) {

    }
}
