/*
 * Keeps one PlHidePlayer per player in a concurrent map keyed by UUID, and turns any platform
 * player object into that key by calling its getUniqueId method through reflection. Registering
 * stores a wrapper under the UUID of its handle. Lookups, checks and removal take either a UUID or
 * a raw platform player; the object overloads convert the player and then call the UUID ones.
 * PlHidePro hands out the single shared instance.
 */
package eu.zalbevo.plhidepro;

import eu.zalbevo.plhidepro.api.exceptions.PlHidePlayerNotFoundException;
import eu.zalbevo.plhidepro.api.player.PlHidePlayer;
import eu.zalbevo.plhidepro.api.player.PlHidePlayerManager;
import eu.zalbevo.plhidepro.api.player.PlayerManager;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The registered players, keyed by the unique id of their platform player.
 */
public class PlHidePlayerManagerImpl implements PlayerManager, PlHidePlayerManager {

    /**
     * Shared through PlHidePro.getPlayerManager, so every platform uses the same registry.
     */
    static final PlHidePlayerManagerImpl INSTANCE = new PlHidePlayerManagerImpl();
    /**
     * A ConcurrentHashMap, so the asynchronous packet listener can look players up without extra
     * locking; it rejects null keys and values.
     */
    private final Map<UUID, PlHidePlayer> players = new ConcurrentHashMap<>();

    /**
     * Bukkit's Player, BungeeCord's ProxiedPlayer and Velocity's Player all have getUniqueId().
     */
    private static UUID getUniqueId(Object player) {
        try {
            // getMethod finds only public methods, inherited ones included; a null player throws
            // NullPointerException here before reflection starts.
            Method method = player.getClass().getMethod("getUniqueId");
            method.setAccessible(true);
            return (UUID) method.invoke(player);
        } catch (ReflectiveOperationException e) {
            // An object without a public getUniqueId ends up here, as IllegalArgumentException.
            throw new IllegalArgumentException("Not a player: " + player, e);
        }
    }

    public void registerPlayer(PlHidePlayer player) {
        // Replaces any earlier wrapper for the same UUID, so registering twice keeps the latest
        // wrapper.
        players.put(getUniqueId(player.getHandle()), player);
    }

    public <P> void unregisterPlayer(P player) {
        // Takes the platform player, not the wrapper; removing a player that is not registered
        // does nothing.
        players.remove(getUniqueId(player));
    }

    @Override
    public <P> boolean isRegistered(P player) {
        return isRegistered(getUniqueId(player));
    }

    @Override
    public boolean isRegistered(UUID uuid) {
        return players.containsKey(uuid);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <PLHPlayer extends PlHidePlayer> PLHPlayer getPlHidePlayer(UUID uuid) {
        PlHidePlayer player = players.get(uuid);
        // Callers that may meet unregistered players check isRegistered first, as the listeners
        // do.
        if (player == null) throw new PlHidePlayerNotFoundException("Player " + uuid + " is not registered");
        // Unchecked cast: asking for the wrong wrapper type fails only at the caller's assignment,
        // with ClassCastException.
        return (PLHPlayer) player;
    }

    @Override
    public <P, PLHPlayer extends PlHidePlayer> PLHPlayer getPlHidePlayer(@NotNull P player) {
        return getPlHidePlayer(getUniqueId(player));
    }

    public Collection<PlHidePlayer> getAll() {
        // A live view of the map, so it shows later registrations and removals.
        return players.values();
    }
}
