package eu.zalbevo.plhidepro.spigot.suggestion;

import eu.zalbevo.plhidepro.api.player.PlHidePlayer;

/**
 * Filters the server's COMMANDS packet for one player; one implementation per server version.
 */
public interface CommandSuggestion {

    /**
     * The packet is passed in and returned as a plain Object, so each implementation can cast it
     * to its own server version's class.
     */
    Object filterPacket(Object packet, PlHidePlayer plHidePlayer);
}
