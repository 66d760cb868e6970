// Stand-in for Velocity API's ServerInfo (the Velocity API is in no reachable registry).
package com.velocitypowered.api.proxy.server;

public final class ServerInfo {
    private final String name;

    /**
     * Only a name here; Velocity's ServerInfo also requires an address.
     */
    public ServerInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
