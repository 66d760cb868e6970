package eu.zalbevo.plhidepro.spigot.listeners;

import eu.zalbevo.plhidepro.spigot.PlHideProSpigot;
import eu.zalbevo.plhidepro.spigot.impl.PlHideSpigotPlayer;
import eu.zalbevo.plhidepro.util.ByteBufSerializer;
import eu.zalbevo.plhidepro.util.Updater;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Keeps the player manager in step with the server: every joining player is registered and every
 * leaving one removed.
 */
public class JoinListener implements Listener {
    private final PlHideProSpigot plhide;

    public JoinListener(PlHideProSpigot plhide) {
        this.plhide = plhide;
    }

    @EventHandler // Register a player to the PlHidePro player manager upon joining
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Registration comes first so that anything handled later for this player already finds
        // them registered.
        plhide.getPlayerManager().registerPlayer(new PlHideSpigotPlayer(player, plhide));
        plhide.getLogger().debug("Registered player: " + player.getName());

        // The update check runs off the main thread; only a newer version is announced.
        if (plhide.getPlugin().getConfig().getBoolean("update-notify") && player.hasPermission("plhide.reload")) {
            Bukkit.getScheduler().runTaskAsynchronously(plhide.getPlugin(), () -> Updater.updatecheck(false).ifPresent(player::sendMessage));
        }

        // The brand is sent on the channel registered as outgoing in enable().
        if (plhide.getPlugin().getConfig().getBoolean("replace-f3-server-brand")) {
            // The brand is sent as a VarInt length followed by UTF-8 bytes, the Minecraft protocol
            // string form.
            player.sendPluginMessage(plhide.getPlugin(), plhide.getBrandChannel(), ByteBufSerializer.getByteArray(plhide.getColoredConfigString("f3-server-brand")));
        }
    }

    @EventHandler // Unregister a player from the PlHidePro player manager upon leaving
    public void onQuit(PlayerQuitEvent event) {
        // After this, TabcompleteListener cancels completion responses for this player as
        // unregistered.
        plhide.getPlayerManager().unregisterPlayer(event.getPlayer());
        plhide.getLogger().debug("Unregistered player: " + event.getPlayer().getName());
    }
}
