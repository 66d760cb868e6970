// Stand-in for Bukkit's ServerCommandEvent.
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class ServerCommandEvent extends Event implements Cancellable {
    private final CommandSender sender;
    private String command;
    private boolean cancel;

    public ServerCommandEvent(CommandSender sender, String command) {
        this.sender = sender;
        this.command = command;
    }

    public String getCommand() { return command; }
    public void setCommand(String message) { this.command = message; }
    public CommandSender getSender() { return sender; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
