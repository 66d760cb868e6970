/*
 * Wraps a server player. The group is worked out when the wrapper is built and again on each
 * updateGroup, and a SetGroupEvent lets API listeners replace it before it is stored. The mode and
 * unblock checks ask the player's permissions on every call, so they follow permission changes
 * without an update.
 */
package eu.zalbevo.plhidepro.spigot.impl;

import eu.zalbevo.plhidepro.api.PlHideAPIProvider;
import eu.zalbevo.plhidepro.api.event.SetGroupEvent;
import eu.zalbevo.plhidepro.api.group.GroupMode;
import eu.zalbevo.plhidepro.api.group.IGroup;
import eu.zalbevo.plhidepro.api.player.PlHidePlayer;
import eu.zalbevo.plhidepro.group.SpigotGroup;
import eu.zalbevo.plhidepro.spigot.PlHideProSpigot;

import org.bukkit.entity.Player;

public class PlHideSpigotPlayer implements PlHidePlayer {
    private final Player player;
    private final PlHideProSpigot plHide;
    private IGroup group;

    public PlHideSpigotPlayer(Player player, PlHideProSpigot plHide) {
        this.player = player;
        this.plHide = plHide;
        // Run in the constructor so getGroup is set from the start; this needs PlHideProvider to
        // hold a PlHidePro already, because updateGroup reads it.
        updateGroup();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <P> P getHandle() {
        // Unchecked: the caller chooses the type, and asking for anything other than a Player
        // fails with ClassCastException at the assignment.
        return (P) this.player;
    }

    @Override
    public IGroup getGroup() {
        return group;
    }

    @Override
    public void updateGroup() {
        SetGroupEvent setGroupEvent = new SetGroupEvent(this, SpigotGroup.getGroup(this.player, this.plHide.isLegacy(), this.plHide));
        PlHideAPIProvider.getApi().getEventManager().executeEvent(setGroupEvent);
        // Whatever the listeners leave becomes the group, null included.
        this.group = setGroupEvent.getGroup();
    }

    @Override
    public GroupMode getGroupModeCommands() {
        // Whitelist unless the player holds the blacklist permission.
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
}
