// Stand-in for Bukkit's PlayerJoinEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    /**
     * joinMessage is ignored here; Bukkit keeps it.
     */
    public PlayerJoinEvent(Player playerJoined, String joinMessage) { super(playerJoined); }
}
