/*
 * A mutable carrier handed to listeners while a command is handled. Player and command are fixed;
 * the blocked flag and message start as the plug-in's own verdict and are read back after
 * dispatch.
 */
package eu.zalbevo.plhidepro.api.event;

import eu.zalbevo.plhidepro.api.player.PlHidePlayer;

/**
 * Fired before a player's command is blocked or let through; listeners may change the outcome and
 * the message.
 */
public class PlayerExecuteCommandEvent {

    private final PlHidePlayer player;
    private final String command;
    private boolean blocked;
    /**
     * A listener may set this to null or "none"; CommandListener then sends no reply but still
     * cancels a blocked command.
     */
    private String blockedMessage;

    public PlayerExecuteCommandEvent(PlHidePlayer player, String command, boolean blocked, String blockedMessage) {
        this.player = player;
        this.command = command;
        this.blocked = blocked;
        this.blockedMessage = blockedMessage;
    }

    public PlHidePlayer getPlayer() {
        return player;
    }

    public String getCommand() {
        return command;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getBlockedMessage() {
        return blockedMessage;
    }

    public void setBlockedMessage(String blockedMessage) {
        this.blockedMessage = blockedMessage;
    }
}
