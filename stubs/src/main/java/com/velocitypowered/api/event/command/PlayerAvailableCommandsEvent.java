// Stand-in for Velocity API's PlayerAvailableCommandsEvent (the Velocity API is in no reachable registry).
package com.velocitypowered.api.event.command;

import com.mojang.brigadier.tree.RootCommandNode;
import com.velocitypowered.api.proxy.Player;

public class PlayerAvailableCommandsEvent {
    private final Player player;
    private final RootCommandNode<?> rootNode;

    public PlayerAvailableCommandsEvent(Player player, RootCommandNode<?> rootNode) {
        this.player = player;
        this.rootNode = rootNode;
    }

    public Player getPlayer() {
        return player;
    }

    public RootCommandNode<?> getRootNode() {
        return rootNode;
    }
}
