// Stand-in for Velocity API's MinecraftChannelIdentifier (the Velocity API is in no reachable registry).
package com.velocitypowered.api.proxy.messages;

public final class MinecraftChannelIdentifier implements ChannelIdentifier {
    private final String namespace;
    private final String name;

    private MinecraftChannelIdentifier(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /**
     * This stub accepts any namespace and name, unlike Velocity, which rejects an empty or invalid
     * one with IllegalArgumentException.
     */
    public static MinecraftChannelIdentifier create(String namespace, String name) {
        return new MinecraftChannelIdentifier(namespace, name);
    }

    public static MinecraftChannelIdentifier from(String identifier) {
        int colon = identifier.indexOf(':');
        if (colon == -1) {
            throw new IllegalArgumentException("Identifier does not contain a colon.");
        }
        return create(identifier.substring(0, colon), identifier.substring(colon + 1));
    }

    @Override
    public String getId() {
        return namespace + ":" + name;
    }
}
