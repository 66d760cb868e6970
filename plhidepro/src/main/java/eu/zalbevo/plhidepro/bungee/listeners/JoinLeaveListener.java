/*
 * Keeps the plugin's player manager in step with the proxy's players. A server switch registers a
 * player the first time it is seen, with the group resolved by the PlHideBungeePlayer constructor.
 * Later switches re-resolve the group on an async task, and a disconnect removes the player.
 * Registration and unregistration are logged at debug level.
 */
package eu.zalbevo.plhidepro.bungee.listeners;

import eu.zalbevo.plhidepro.PlHidePlayerManagerImpl;
import eu.zalbevo.plhidepro.bungee.PlHideProBungee;
import eu.zalbevo.plhidepro.bungee.impl.PlHideBungeePlayer;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class JoinLeaveListener implements Listener {
    private final PlHideProBungee plHide;

    public JoinLeaveListener(PlHideProBungee plHide) {
        this.plHide = plHide;
    }

    @EventHandler // Register a player to PlHidePro player manager upon joining the proxy or switching the server
    public void onServerSwitchEvent(ServerSwitchEvent event) {
        PlHidePlayerManagerImpl manager = plHide.getPlayerManager();

        if (!manager.isRegistered(event.getPlayer())) {
            // Constructing the wrapper already resolves the group, so no updateGroup call is
            // needed before registering.
            PlHideBungeePlayer player = new PlHideBungeePlayer(event.getPlayer(), plHide);
            manager.registerPlayer(player);
            printRegisterDebug(player, event.getPlayer());
        } else {
            PlHideBungeePlayer plHidePlayer = manager.getPlHidePlayer(event.getPlayer());
            // The update runs off the event thread; until it finishes, the previous group stays in
            // effect.
            ProxyServer.getInstance().getScheduler().runAsync(this.plHide.getPlugin(), () -> {
                plHidePlayer.updateGroup();
                printRegisterDebug(plHidePlayer, event.getPlayer());
            });
        }
    }

    @EventHandler // Unregister a player from PlHidePro player manager upon leaving the proxy
    public void onLeave(PlayerDisconnectEvent event) {
        plHide.getPlayerManager().unregisterPlayer(event.getPlayer());
        plHide.getLogger().debug("Unregistered player: " + event.getPlayer().getName());
    }

    /**
     * Reads the player's current server, group names, inherited groups, both modes and both
     * unblock flags into one multi-line debug message.
     */
    private void printRegisterDebug(PlHideBungeePlayer player, ProxiedPlayer proxiedPlayer) {
        this.plHide.getLogger().debug("Registered player: " + proxiedPlayer.getName() + " " +
                "\nServer " + proxiedPlayer.getServer().getInfo().getName() +
                " \nGroup " + player.getGroup().getGroupNames() +
                " \nGroup mode commands " + player.getGroupModeCommands() +
                " \nGroup mode tabcomplete " + player.getGroupModeTabcomplete() +
                " \nInherited groups " + player.getGroup().getInheritedGroups() +
                " \nUnblock pl-named-commands execution " + player.unblockPluginNamedCommandsExecution() +
                " \nUnblock pl-named-commands tabcomplete " + player.unblockPluginNamedCommandsTabcomplete()
        );
    }
}
