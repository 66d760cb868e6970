/*
 * Checks each slash command a player sends through the proxy. Plugin-list commands get a
 * configured reply and are cancelled unless the sender has a bypass permission. Other commands go
 * through CommandBlocker for the sender's group. A PlayerExecuteCommandEvent then lets API
 * listeners change the verdict or the message before a blocked command is cancelled.
 */
package eu.zalbevo.plhidepro.bungee.listeners;

import eu.zalbevo.plhidepro.PlHidePlayerManagerImpl;
import eu.zalbevo.plhidepro.api.event.PlayerExecuteCommandEvent;
import eu.zalbevo.plhidepro.api.group.IGroup;
import eu.zalbevo.plhidepro.api.player.PlHidePlayer;
import eu.zalbevo.plhidepro.bungee.PlHideProBungee;
import eu.zalbevo.plhidepro.modifier.CommandBlocker;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class CommandListener implements Listener {

    private final PlHideProBungee plhide;

    public CommandListener(PlHideProBungee plhide) {
        this.plhide = plhide;
    }

    /**
     * Highest priority runs after lower-priority listeners, and commands they already cancelled
     * are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(ChatEvent event) {
        if (event.isCancelled()) return;
        if (!(event.getSender() instanceof ProxiedPlayer)) return;
        if (!event.getMessage().startsWith("/")) return;

        ProxiedPlayer player = (ProxiedPlayer) event.getSender();
        // Splitting on single spaces leaves the base command with its slash in cmdSplit[0], e.g.
        // "/PL foo" gives "/PL".
        String[] cmdSplit = event.getMessage().split(" ");

        if (player.getPendingConnection().getVersion() > 756) { // newer than 1.17.1
            if (this.plhide.getConfig().getBoolean("auto_lowercase_base_commands")) {
                // Only the base command is lowercased and written back; arguments keep their case,
                // e.g. "/Warp Home" becomes "/warp Home".
                cmdSplit[0] = cmdSplit[0].toLowerCase();
                event.setMessage(String.join(" ", cmdSplit));
            }
        }

        // block only /pl, /plugins, /bukkit:pl and /bukkit:plugins here
        if (cmdSplit[0].equalsIgnoreCase("/pl") || cmdSplit[0].equalsIgnoreCase("/bukkit:pl") ||
                cmdSplit[0].equalsIgnoreCase("/plugins") || cmdSplit[0].equalsIgnoreCase("/bukkit:plugins")) {

            // Bypass holders return without cancelling, so the command goes on unchanged and skips
            // the group check.
            if (player.hasPermission("plhide.bypass.pl-message")) return;

            String plMessage = plhide.getColoredConfigString("/pl-message");
            if (!plMessage.equals("none")) {
                player.sendMessage(plMessage);
            }
            event.setCancelled(true);
            return;
        }

        PlHidePlayerManagerImpl manager = this.plhide.getPlayerManager();

        // An unregistered player has no group to check against, so the command is refused rather
        // than passed through.
        if (!manager.isRegistered(player)) {
            event.setCancelled(true);
            this.plhide.getLogger().warn(String.format("Received a command execution request from %s even though he is not registered. Aborting execution", player.getName()));
            return;
        }

        PlHidePlayer plHidePlayer = manager.getPlHidePlayer(player);

        IGroup group = plHidePlayer.getGroup();

        // With no group names the command is not checked at all and passes.
        if (group.getGroupNames() == null) return;

        // Only the first group name is used to build the message key.
        String blockedMsg = plhide.getColoredConfigString("groups." + group.getGroupNames().get(0) + ".blocked-command-message");

        if (blockedMsg == null) {
            this.plhide.getLogger().error("The option blocked-command-message is missing for the group " + group.getGroupNames().get(0) + ". Using default message");
            blockedMsg = "Unknown command. Type \"/help\" for help.";
        }

        // Strips the first slash, so CommandBlocker and the event see e.g. "pl foo" instead of
        // "/pl foo", possibly already lowercased above.
        String command = event.getMessage().replaceFirst("/", "");
        boolean isBlocked = new CommandBlocker(plHidePlayer, command).isBlocked();

        blockedMsg = blockedMsg
                .replace("{player}", player.getName())
                .replace("{cmd}", command);

        PlayerExecuteCommandEvent executeCommandEvent = new PlayerExecuteCommandEvent(plHidePlayer, command, isBlocked, blockedMsg);
        this.plhide.getEventManager().executeEvent(executeCommandEvent);

        // Read back after the event so a listener's replacement message is used; a null or "none"
        // message cancels without a reply.
        blockedMsg = executeCommandEvent.getBlockedMessage();

        if (executeCommandEvent.isBlocked()) {
            if (blockedMsg != null && !blockedMsg.equals("none")) {
                player.sendMessage(blockedMsg);
            }
            event.setCancelled(true);

            this.plhide.getLogger().debug("Command: " + executeCommandEvent.getCommand() + " was blocked for " + player.getName() + " | Groupmode: " + plHidePlayer.getGroupModeCommands());
        }
    }
}
