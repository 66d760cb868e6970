/*
 * Keeps per-player state in step with backend connections. On each connection to a server it
 * records the server name, registers a new player or refreshes the group of a known one, may
 * schedule an update check for players with the reload permission, and sends a replacement brand
 * packet. On disconnect after one of two login statuses it removes the player from the manager,
 * the current-server map and the tab-complete request map.
 */
package eu.zalbevo.plhidepro.velocity.listener;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.proxy.Player;

import dev.simplix.protocolize.api.Protocolize;

import eu.zalbevo.plhidepro.PlHidePlayerManagerImpl;
import eu.zalbevo.plhidepro.util.Updater;
import eu.zalbevo.plhidepro.velocity.PlHideProVelocity;
import eu.zalbevo.plhidepro.velocity.impl.PlHideVelocityPlayer;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class JoinLeaveListener {

    private final PlHideProVelocity plhide;

    public JoinLeaveListener(PlHideProVelocity plhide){
       this.plhide = plhide;
    }

    /**
     * LAST order runs this after other listeners, and it fires on every server switch, not only
     * the first join.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onPlayerServerConnectedEvent(ServerConnectedEvent event){
        final Player player = event.getPlayer();

        // Stored first because the brand packet built here and BrandChannelListener both read the
        // server name from this map.
        PlHideProVelocity.getInstance().getPlayerCurrentServerMap().put(player.getUniqueId(),event.getServer().getServerInfo().getName());
        final PlHidePlayerManagerImpl playerManager = plhide.getPlayerManager();
        final PlHideVelocityPlayer plHidePlayer ;
        // The first connection registers the player; later switches call updateGroup, so the group
        // is recomputed on each new server.
        if (!playerManager.isRegistered(player)) {
            plHidePlayer = new PlHideVelocityPlayer(player, plhide);

            playerManager.registerPlayer(plHidePlayer);
        }
        else {
            plHidePlayer = playerManager.getPlHidePlayer(player);
            plHidePlayer.updateGroup();
        }
        plhide.getLogger().debug("Registered player:" + player.getUsername() + " \n"
                + "Server " + event.getServer().getServerInfo().getName() + " \n"
                + "Group " + plHidePlayer.getGroup().getGroupNames() + " \n"
                + "Group mode commands " + plHidePlayer.getGroupModeCommands() + " \n"
                + "Group mode tabcomplete " + plHidePlayer.getGroupModeTabcomplete() + " \n"
                + "Inherited groups " + plHidePlayer.getGroup().getInheritedGroups() + " \n"
                + "Unblock pl-named-commands execution " + plHidePlayer.unblockPluginNamedCommandsExecution() + " \n"
                + "Unblock pl-named-commands tabcomplete " + plHidePlayer.unblockPluginNamedCommandsTabcomplete());

        if (plhide.getRootConfigurationNode().getNode("update-notify").getBoolean()) {
            if (player.hasPermission("plhide.reload")) {
                // The check runs as a scheduled task instead of in the event handler, and a
                // message is sent only when the returned Optional holds one.
                plhide.getServer().getScheduler()
                        .buildTask(PlHideProVelocity.getInstance(),() ->
                                Updater.updatecheck(false).ifPresent(msg -> player.sendMessage(LegacyComponentSerializer.legacySection().deserialize(msg)))
                        )
                        .schedule();

            }
        }
        if (plhide.getRootConfigurationNode().getNode("replace-f3-server-brand").getBoolean()) {
            // The brand naming the new server is sent directly here, instead of waiting for the
            // backend's own brand message to be rewritten.
            Protocolize.playerProvider().player(event.getPlayer().getUniqueId()).sendPacket(BrandChannelListener.createBrandPacket(player,event.getServer().getServerInfo().getName()));
        }

    }

    @Subscribe
    public void onPlayerDisconnectEvent(DisconnectEvent event){
        final Player player = event.getPlayer();

            plhide.getLogger().debug("Player " + event.getPlayer().getUsername() + " disconnected with LoginStatus " + event.getLoginStatus().name());
            // Disconnects with any other status return before cleanup, leaving the manager and
            // both maps unchanged.
            if (event.getLoginStatus() != DisconnectEvent.LoginStatus.SUCCESSFUL_LOGIN && event.getLoginStatus() != DisconnectEvent.LoginStatus.PRE_SERVER_JOIN) {
                return;
            }

            plhide.getPlayerManager().unregisterPlayer(player);
            // Without these removals both maps would keep an entry per UUID after the player left.
            PlHideProVelocity.getInstance().getPlayerCurrentServerMap().remove(player.getUniqueId());
            TabCompleteRequestListener.inputMessageMap.remove(player.getUniqueId());
            plhide.getLogger().debug("Unregistered player: " + player.getUsername());

    }
}
