// Stand-in for Protocolize's packet pipeline: the hosts run a player's packets through the UPSTREAM
// listeners (packetReceive for what the client sends, packetSend for what goes to it), lowest
// priority first; a cancelled packet goes no further.
package standin.protocolize;

import dev.simplix.protocolize.api.Direction;
import dev.simplix.protocolize.api.Protocolize;
import dev.simplix.protocolize.api.listener.AbstractPacketListener;
import dev.simplix.protocolize.api.listener.PacketReceiveEvent;
import dev.simplix.protocolize.api.listener.PacketSendEvent;
import dev.simplix.protocolize.api.player.ProtocolizePlayer;
import dev.simplix.protocolize.api.providers.PacketListenerProvider;
import dev.simplix.protocolize.api.providers.ProtocolizePlayerProvider;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class PacketPipeline implements PacketListenerProvider, ProtocolizePlayerProvider {
    private final List<AbstractPacketListener<?>> listeners = new CopyOnWriteArrayList<>();
    private final Function<UUID, Object> handles;
    private final BiConsumer<Object, Object> client;

    /**
     * @param handles the platform player of a UUID, or null when it is not online
     * @param client  gets (platform player, packet) for each packet that reaches the client
     */
    public PacketPipeline(Function<UUID, Object> handles, BiConsumer<Object, Object> client) {
        this.handles = handles;
        this.client = client;
    }

    /** Installs this pipeline as Protocolize's listener and player provider. */
    public PacketPipeline install() {
        Protocolize.registerService(PacketListenerProvider.class, this);
        Protocolize.registerService(ProtocolizePlayerProvider.class, this);
        return this;
    }

    @Override
    public void registerListener(AbstractPacketListener<?> listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparingInt(AbstractPacketListener::priority));
    }

    @Override
    public ProtocolizePlayer player(UUID uniqueId) {
        Object handle = handles.apply(uniqueId);
        return handle == null ? null : new ProtocolizePlayer() {
            public UUID uniqueId() { return uniqueId; }
            public void sendPacket(Object packet) { send(uniqueId, packet); }
            @SuppressWarnings("unchecked")
            public <T> T handle() { return (T) handle; }
        };
    }

    /** Runs a packet to the client through the listeners and hands what is left to the client. */
    public void send(UUID player, Object packet) {
        Object handle = handles.apply(player);
        Object out = toClient(player, packet);
        if (handle != null && out != null) client.accept(handle, out);
    }

    /** A packet the client sends: the (possibly replaced) packet, or null when cancelled. */
    public Object fromClient(UUID player, Object packet) {
        return run(player, packet, true);
    }

    /** A packet going to the client: the (possibly replaced) packet, or null when cancelled. */
    public Object toClient(UUID player, Object packet) {
        return run(player, packet, false);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object run(UUID uuid, Object packet, boolean receive) {
        ProtocolizePlayer player = uuid == null ? null : player(uuid);
        for (AbstractPacketListener listener : listeners) {
            if (listener.direction() != Direction.UPSTREAM || !listener.type().isInstance(packet)) continue;
            try {
                if (receive) {
                    PacketReceiveEvent event = new PacketReceiveEvent(player, null, packet, false);
                    listener.packetReceive(event);
                    packet = event.cancelled() ? null : event.packet();
                } else {
                    PacketSendEvent event = new PacketSendEvent(player, null, packet, false);
                    listener.packetSend(event);
                    packet = event.cancelled() ? null : event.packet();
                }
            } catch (RuntimeException e) {
                System.out.println("[Protocolize] " + listener.getClass().getName() + " failed: " + e);
            }
            if (packet == null) return null;
        }
        return packet;
    }
}
