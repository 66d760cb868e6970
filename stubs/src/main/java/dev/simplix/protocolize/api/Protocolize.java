// Stand-in for Protocolize's service registry (Protocolize is in no reachable registry).
package dev.simplix.protocolize.api;

import dev.simplix.protocolize.api.providers.PacketListenerProvider;
import dev.simplix.protocolize.api.providers.ProtocolizePlayerProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Protocolize {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> void registerService(Class<T> type, T instance) {
        SERVICES.put(type, instance);
    }

    public static PacketListenerProvider listenerProvider() {
        return (PacketListenerProvider) SERVICES.get(PacketListenerProvider.class);
    }

    public static ProtocolizePlayerProvider playerProvider() {
        return (ProtocolizePlayerProvider) SERVICES.get(ProtocolizePlayerProvider.class);
    }
}
