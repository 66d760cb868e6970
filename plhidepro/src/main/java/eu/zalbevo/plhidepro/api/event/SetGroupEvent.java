package eu.zalbevo.plhidepro.api.event;

import eu.zalbevo.plhidepro.api.group.IGroup;
import eu.zalbevo.plhidepro.api.player.PlHidePlayer;

/**
 * Fired when a player's group is resolved; listeners may replace the group.
 */
public class SetGroupEvent {

    private final PlHidePlayer player;
    /**
     * Not final, so listeners can replace it. The setter accepts null, and the last listener's
     * value wins.
     */
    private IGroup group;

    public SetGroupEvent(PlHidePlayer player, IGroup group) {
        this.player = player;
        this.group = group;
    }

    public PlHidePlayer getPlayer() {
        return player;
    }

    public IGroup getGroup() {
        return group;
    }

    public void setGroup(IGroup group) {
        this.group = group;
    }
}
