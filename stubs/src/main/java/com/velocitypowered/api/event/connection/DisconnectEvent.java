// Stand-in for Velocity API's DisconnectEvent (the Velocity API is in no reachable registry).
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

public final class DisconnectEvent {
    private final Player player;
    private final LoginStatus loginStatus;

    /**
     * Nulls are accepted here, unlike Velocity, which rejects them with checkNotNull.
     */
    public DisconnectEvent(Player player, LoginStatus loginStatus) {
        this.player = player;
        this.loginStatus = loginStatus;
    }

    public Player getPlayer() {
        return player;
    }

    public LoginStatus getLoginStatus() {
        return loginStatus;
    }

    public enum LoginStatus {
        SUCCESSFUL_LOGIN, CONFLICTING_LOGIN, CANCELLED_BY_USER, CANCELLED_BY_PROXY,
        CANCELLED_BY_USER_BEFORE_COMPLETE, PRE_SERVER_JOIN
    }
}
