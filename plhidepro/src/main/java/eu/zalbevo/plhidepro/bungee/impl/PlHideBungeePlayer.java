/*
 * Wraps a connected proxy player for the plugin, holding the group resolved for it and answering
 * mode and permission questions from the player's own permissions. The group is resolved in the
 * constructor and again on each updateGroup call: ProxyGroup picks a group, a SetGroupEvent lets
 * API listeners replace it, and the final choice is stored.
 */
package eu.zalbevo.plhidepro.bungee.impl;

import eu.zalbevo.plhidepro.PlHidePro;
import eu.zalbevo.plhidepro.PlHideProxyPlayer;
import eu.zalbevo.plhidepro.api.PlHideAPIProvider;
import eu.zalbevo.plhidepro.api.event.EventManager;
import eu.zalbevo.plhidepro.api.event.SetGroupEvent;
import eu.zalbevo.plhidepro.api.group.GroupMode;
import eu.zalbevo.plhidepro.api.group.IGroup;
import eu.zalbevo.plhidepro.bungee.PlHideProBungee;
import eu.zalbevo.plhidepro.group.Group;
import eu.zalbevo.plhidepro.group.ProxyGroup;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class PlHideBungeePlayer implements PlHideProxyPlayer {
    private final ProxiedPlayer player;
    private final PlHidePro plHide;
    /**
     * Set by updateGroup. The event's result is cast to Group, so a listener replacing it must
     * supply a Group instance.
     */
    private Group group;

    public PlHideBungeePlayer(ProxiedPlayer player, PlHidePro plHide) {
        this.player = player;
        this.plHide = plHide;
        // Resolving here means getGroup has a value as soon as the object exists.
        updateGroup();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <P> P getHandle() {
        return (P) this.player;
    }

    @Override
    public IGroup getGroup() {
        return group;
    }

    @Override
    public void updateGroup() {
        EventManager eventManager = PlHideAPIProvider.getApi().getEventManager();
        SetGroupEvent setGroupEvent = new SetGroupEvent(this, ProxyGroup.getGroup(this, this.plHide));
        eventManager.executeEvent(setGroupEvent);
        this.group = (Group) setGroupEvent.getGroup();

        if (!isLegacy()) {
            // 1.13+ clients: request the tab completions via plugin message
            PlHideProBungee.getInstance().getPluginMessageHandler().requestTabcompletions(this.player);
        }
    }

    @Override
    public GroupMode getGroupModeCommands() {
        // Holding the permission node gives BLACKLIST; lacking it gives WHITELIST. The tabcomplete
        // mode below follows the same rule.
        return this.player.hasPermission("plhide.blacklist.commands") ? GroupMode.BLACKLIST : GroupMode.WHITELIST;
    }

    @Override
    public GroupMode getGroupModeTabcomplete() {
        return this.player.hasPermission("plhide.blacklist.tabcomplete") ? GroupMode.BLACKLIST : GroupMode.WHITELIST;
    }

    @Override
    public boolean unblockPluginNamedCommandsExecution() {
        return this.player.hasPermission("plhide.unblock-plugin-named-commands.execution");
    }

    @Override
    public boolean unblockPluginNamedCommandsTabcomplete() {
        return this.player.hasPermission("plhide.unblock-plugin-named-commands.tabcomplete");
    }

    @Override
    public String getServerName() {
        return this.player.getServer().getInfo().getName();
    }

    @Override
    public boolean hasPermission(String permission) {
        return this.player.hasPermission(permission);
    }

    @Override
    public boolean isLegacy() {
        // Any protocol version below 393 counts as legacy, and updateGroup uses this to decide
        // whether to request tab completions.
        return this.player.getPendingConnection().getVersion() < 393;
    }
}
