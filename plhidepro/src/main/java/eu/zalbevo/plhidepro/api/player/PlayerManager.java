package eu.zalbevo.plhidepro.api.player;

import eu.zalbevo.plhidepro.api.exceptions.PlHidePlayerNotFoundException;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Looks up players registered in the plugin, by unique id or by the platform's player object. Both
 * getters throw rather than return null for an unregistered player. The caller picks the returned
 * PlHidePlayer subtype; if the stored object is of another type, the mismatch shows as a
 * ClassCastException at the call site.
 */
public interface PlayerManager {

    /**
     * Check if a player is registered in the plugin
     *
     * @param player Player to look for
     * @param <P>    Type of player (Player/ProxiedPlayer)
     * @return True if the player is registered
     */
    <P> boolean isRegistered(P player);

    /**
     * Check if a player is registered in the plugin
     *
     * @param playerUniqueId UniqueId of the player
     * @return True if the player is registered
     */
    boolean isRegistered(UUID playerUniqueId);

    /**
     * Gets the PlHidePlayer object of a player from the registered player list
     *
     * @param playerUniqueId UniqueId of the player
     * @param <PLHPlayer>     Class that extends PlHidePlayer (or PlHidePlayer)
     * @return PlHidePlayer object
     * @throws PlHidePlayerNotFoundException when the player is not registered in plhidepro
     */
    <PLHPlayer extends PlHidePlayer> PLHPlayer getPlHidePlayer(UUID playerUniqueId) throws PlHidePlayerNotFoundException;

    /**
     * Gets the PlHidePlayer object of a player from the registered player list
     *
     * @param <PLHPlayer>     Class that extends PlHidePlayer (or PlHidePlayer)
     * @param player          Player to look for
     * @return PlHidePlayer object
     * @throws PlHidePlayerNotFoundException when the player is not registered in plhidepro
     */
    <P, PLHPlayer extends PlHidePlayer> PLHPlayer getPlHidePlayer(@NotNull P player) throws PlHidePlayerNotFoundException;

}
