/*
 * Wraps a Velocity player with the plugin's per-player state: the resolved group, and the
 * permission checks that set the command and tab-complete modes. The constructor records whether
 * LuckPerms support is present and then calls updateGroup, so a group is stored before any getter
 * runs. updateGroup builds a group through ProxyGroup, lets listeners replace it through
 * SetGroupEvent and stores the result. For clients that are not legacy, it also asks the
 * plugin-message handler for tab completions. Each permission-based method goes through
 * hasPermission, which uses either LuckPermsPermissionCheck or the player's own check.
 */
package eu.zalbevo.plhidepro.velocity.impl;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;

import eu.zalbevo.plhidepro.PlHidePro;
import eu.zalbevo.plhidepro.PlHideProxyPlayer;
import eu.zalbevo.plhidepro.api.event.EventManager;
import eu.zalbevo.plhidepro.api.event.SetGroupEvent;
import eu.zalbevo.plhidepro.api.group.GroupMode;
import eu.zalbevo.plhidepro.api.group.IGroup;
import eu.zalbevo.plhidepro.group.Group;
import eu.zalbevo.plhidepro.group.ProxyGroup;
import eu.zalbevo.plhidepro.velocity.PlHideProVelocity;
import eu.zalbevo.plhidepro.velocity.miscellaneous.LuckPermsPermissionCheck;

import java.util.Optional;

public class PlHideVelocityPlayer implements PlHideProxyPlayer {

    private final Player player;
    private final PlHidePro plHide;

    /**
     * Replaced on each updateGroup call with the event's group cast to Group, so a listener that
     * sets any other IGroup implementation makes that cast throw.
     */
    private Group group;

    private final boolean hasLuckPerms;
    private LuckPermsPermissionCheck luckPermsPermissionCheck;

    /**
     * Create a new instance of PlHideVelocityPlayer
     *
     * @param player The player who's instance will be created
     * @param plHide The main class of PlHide-Pro
     */
    public PlHideVelocityPlayer(Player player, PlHidePro plHide) {
        // Read once here, so the choice of permission check is fixed for this wrapper's lifetime.
        this.hasLuckPerms = PlHideProVelocity.getInstance().hasLuckPerms();

        this.player = player;
        this.plHide = plHide;
        if (this.hasLuckPerms) {
            // Created only when hasLuckPerms is true, which is the same flag hasPermission tests
            // before using it.
            this.luckPermsPermissionCheck = new LuckPermsPermissionCheck(this.player);
        }
        this.updateGroup();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <P> P getHandle() {
        // An unchecked cast: the caller chooses P, and anything other than a Velocity Player type
        // fails when the result is assigned.
        return (P) this.player;
    }

    @Override
    public IGroup getGroup() {
        return this.group;
    }

    @Override
    public void updateGroup() {
        EventManager eventManager = PlHideProVelocity.getInstance().getEventManager();
        // The group computed by ProxyGroup is only a proposal; listeners run by executeEvent can
        // swap it, and whatever the event holds afterwards is stored.
        SetGroupEvent event = new SetGroupEvent(this, ProxyGroup.getGroup(this, this.plHide));
        eventManager.executeEvent(event);
        this.group = (Group) event.getGroup();
        // Legacy clients skip the tab-completion request.
        if(!this.isLegacy()) {
            PlHideProVelocity.getInstance().getPluginMessageHandler().requestTabcompletions(this.player);
        }
    }

    @Override
    public GroupMode getGroupModeCommands() {
        // Holding the node switches to blacklist mode; without it the mode is whitelist.
        return this.hasPermission("plhide.blacklist.commands") ? GroupMode.BLACKLIST : GroupMode.WHITELIST;
    }

    @Override
    public GroupMode getGroupModeTabcomplete() {
        return this.hasPermission("plhide.blacklist.tabcomplete") ? GroupMode.BLACKLIST : GroupMode.WHITELIST;
    }

    @Override
    public boolean unblockPluginNamedCommandsExecution() {
        return this.hasPermission("plhide.unblock-plugin-named-commands.execution");
    }

    @Override
    public boolean unblockPluginNamedCommandsTabcomplete() {
        return this.hasPermission("plhide.unblock-plugin-named-commands.tabcomplete");
    }

    @Override
    public boolean hasPermission(String node) {
        if (!this.hasLuckPerms) {
            return this.player.hasPermission(node);
        }

        return this.luckPermsPermissionCheck.hasPermission(node);
    }

    @Override
    public boolean isLegacy() {
        // A protocol number below 393 counts as legacy; 393 and above do not.
        return this.player.getProtocolVersion().getProtocol() < 393;
    }

    @Override
    public String getServerName() {
        Optional<ServerConnection> serverConnection = this.player.getCurrentServer();

        String serverName;

        // With no current connection and no map entry, the map lookup returns null, and so does
        // this method.
        if (!serverConnection.isPresent() || PlHideProVelocity.getInstance().getPlayerCurrentServerMap().containsKey(player.getUniqueId())) {
            // The plugin's map is read first: it already names the new server while Velocity's
            // ServerConnectedEvent runs, when the current connection is still the previous server
            // (or none). Without an entry, the current connection's server is used.
            serverName = PlHideProVelocity.getInstance().getPlayerCurrentServerMap().get(player.getUniqueId());
        } else {
            serverName = serverConnection.get().getServerInfo().getName();
        }

        return serverName;
    }
}
