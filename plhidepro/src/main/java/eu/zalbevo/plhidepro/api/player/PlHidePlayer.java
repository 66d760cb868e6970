/*
 * A player as the plugin tracks it: the platform object it wraps, typed by the caller's generic,
 * plus its group and its command and tab-complete settings, which updateGroup refreshes.
 */
package eu.zalbevo.plhidepro.api.player;

import eu.zalbevo.plhidepro.api.group.GroupMode;
import eu.zalbevo.plhidepro.api.group.IGroup;

public interface PlHidePlayer{
    <P> P getHandle();
    IGroup getGroup();
    void updateGroup();
    GroupMode getGroupModeCommands();
    GroupMode getGroupModeTabcomplete();
    boolean unblockPluginNamedCommandsExecution();
    boolean unblockPluginNamedCommandsTabcomplete();
}
