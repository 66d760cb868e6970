/*
 * Handles each chat command on a server that is not behind a proxy. It can lowercase the base
 * command, answers /pl and /plugins with the configured message, and then asks CommandBlocker
 * whether the player's group forbids the command. The verdict and the group's blocked message go
 * into a PlayerExecuteCommandEvent, and what listeners leave in it decides whether the command is
 * cancelled and what reply is sent.
 */
package eu.zalbevo.plhidepro.spigot.listeners;

import eu.zalbevo.plhidepro.PlHidePlayerManagerImpl;
import eu.zalbevo.plhidepro.api.event.PlayerExecuteCommandEvent;
import eu.zalbevo.plhidepro.api.group.IGroup;
import eu.zalbevo.plhidepro.api.player.PlHidePlayer;
import eu.zalbevo.plhidepro.modifier.CommandBlocker;
import eu.zalbevo.plhidepro.spigot.PlHideProSpigot;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandListener implements Listener {

    private final PlHideProSpigot plhide;

    public CommandListener(PlHideProSpigot plhide) {
        this.plhide = plhide;
    }

    /**
     * Runs late and returns on cancellation, so earlier handlers (such as the op protection) can
     * veto a command first.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (event.isCancelled()) return;
        // Behind a proxy the proxy plug-in blocks commands, so they pass through untouched.
        if (plhide.isUsingProxy()) return;

        Player player = event.getPlayer();
        // Split on single spaces, so cmdSplit[0] is the base command with its slash, e.g. "/Warp"
        // for "/Warp set home".
        String[] cmdSplit = event.getMessage().split(" ");

        if (plhide.getPlugin().getConfig().getBoolean("auto_lowercase_base_commands")) {
            cmdSplit[0] = cmdSplit[0].toLowerCase();
            // The message is rebuilt so later handlers and the server see the lowercased base;
            // "/Warp set" becomes "/warp set".
            event.setMessage(String.join(" ", cmdSplit));
        }

        // block only /pl, /plugins, /bukkit:pl and /bukkit:plugins here
        if (cmdSplit[0].equalsIgnoreCase("/pl") || cmdSplit[0].equalsIgnoreCase("/bukkit:pl") ||
                cmdSplit[0].equalsIgnoreCase("/plugins") || cmdSplit[0].equalsIgnoreCase("/bukkit:plugins")) {

            // Holders of the bypass see the real plug-in list, because the event is not cancelled.
            if (player.hasPermission("plhide.bypass.pl-message")) return;

            String plMessage = plhide.getColoredConfigString("/pl-message");
            // "none" suppresses the reply, but the command stays cancelled.
            if (!plMessage.equals("none")) {
                player.sendMessage(plMessage);
            }
            event.setCancelled(true);
            return;
        }

        PlHidePlayerManagerImpl manager = this.plhide.getPlayerManager();

        // Unregistered players have no group, so their command is refused instead of run
        // unchecked.
        if (!manager.isRegistered(player)) {
            event.setCancelled(true);
            this.plhide.getLogger().warn(String.format("Received a command execution request from %s even though he is not registered. Aborting execution", player.getName()));
            return;
        }

        PlHidePlayer plHidePlayer = manager.getPlHidePlayer(player);
        IGroup group = plHidePlayer.getGroup();

        // The message comes from the first of the group's names, e.g.
        // groups.b.blocked-command-message when the names are [b, c].
        String blockedMsg = plhide.getColoredConfigString("groups." + group.getGroupNames().get(0) + ".blocked-command-message");

        if (blockedMsg == null) {
            this.plhide.getLogger().error("The option blocked-command-message is missing for the group " + group.getGroupNames().get(0) + ". Using default message");
            blockedMsg = "Unknown command. Type \"/help\" for help.";
        }

        // Only the first slash is removed, so "/warp set" gives "warp set" for CommandBlocker and
        // for the {cmd} placeholder.
        String command = event.getMessage().replaceFirst("/", "");
        boolean isBlocked = new CommandBlocker(plHidePlayer, command).isBlocked();

        // Placeholders are filled before listeners see the message, so a message a listener puts
        // in is sent as it stands.
        blockedMsg = blockedMsg
                .replace("{player}", player.getName())
                .replace("{cmd}", command);

        PlayerExecuteCommandEvent executeCommandEvent = new PlayerExecuteCommandEvent(plHidePlayer, command, isBlocked, blockedMsg);
        this.plhide.getEventManager().executeEvent(executeCommandEvent);

        blockedMsg = executeCommandEvent.getBlockedMessage();

        // Listeners decide the outcome; a null or "none" message only skips the reply.
        if (executeCommandEvent.isBlocked()) {
            if (blockedMsg != null && !blockedMsg.equals("none")) {
                player.sendMessage(blockedMsg);
            }
            event.setCancelled(true);

            // Logged with the commands group mode at debug level; commands that pass are not
            // logged.
            this.plhide.getLogger().debug("Command: " + executeCommandEvent.getCommand() + " was blocked for " + player.getName() + " | Groupmode: " + plHidePlayer.getGroupModeCommands());
        }
    }
}
