/*
 * Handles the plhide-bungee proxy command and its tab completion. With no arguments or with help
 * it prints usage; otherwise the first argument picks a subcommand, matched without regard to
 * case. Reload and update check run as async tasks on the proxy scheduler and message the sender
 * when they finish. Check and updategroup look up an online player by name and either report or
 * refresh that player's group state through the shared player manager. Tab completion offers
 * subcommand names and online player names only to senders with plhide.reload.
 */
package eu.zalbevo.plhidepro.bungee;

import eu.zalbevo.plhidepro.api.player.PlHidePlayer;
import eu.zalbevo.plhidepro.group.SimpleProxyGroup;
import eu.zalbevo.plhidepro.util.Updater;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class PlHideBungeeCmd extends Command implements TabExecutor {

    /**
     * Shared plugin core that supplies the config, the lists, the debug flag and the player
     * manager used by every subcommand.
     */
    private final PlHideProBungee plhide;

    public PlHideBungeeCmd(PlHideProBungee plhide) {
        // No permission is passed to the base class, so any permission checks happen inside the
        // subcommands below.
        super("plhide-bungee");
        this.plhide = plhide;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // An empty command shows the same text as the help subcommand.
        if(args.length == 0) {
            sender.sendMessage(PlHideProBungee.PREFIX + "§9Author §8|§7 ExampleDev");
            sender.sendMessage(PlHideProBungee.PREFIX + "§9Version §8|§7 " + plhide.getPlugin().getDescription().getVersion());
            sender.sendMessage(PlHideProBungee.PREFIX + "§9/plhide-bungee reload §8|§7 Reloads the config");
            sender.sendMessage(PlHideProBungee.PREFIX + "§9/plhide-bungee updatecheck §8|§7 Checks if there is a newer version");
            sender.sendMessage(PlHideProBungee.PREFIX + "§9/plhide-bungee check <Player> §8|§7 Retrieves information about the player");
            sender.sendMessage(PlHideProBungee.PREFIX + "§9/plhide-bungee updategroup <Player> §8|§7 Updates the group for the player");
            return;
        }

        // Lower-casing the first argument makes RELOAD, Reload and reload all match the same case.
        switch (args[0].toLowerCase()) {
            case "help":
                sender.sendMessage(PlHideProBungee.PREFIX + "§9Author §8|§7 ExampleDev");
                sender.sendMessage(PlHideProBungee.PREFIX + "§9Version §8|§7 " + plhide.getPlugin().getDescription().getVersion());
                sender.sendMessage(PlHideProBungee.PREFIX + "§9/plhide-bungee reload §8|§7 Reloads the config");
                sender.sendMessage(PlHideProBungee.PREFIX + "§9/plhide-bungee updatecheck §8|§7 Checks if there is a newer version");
                sender.sendMessage(PlHideProBungee.PREFIX + "§9/plhide-bungee check <Player> §8|§7 Retrieves information about the player");
                sender.sendMessage(PlHideProBungee.PREFIX + "§9/plhide-bungee updategroup <Player> §8|§7 Updates the group for the player");
                break;
            // rl is a short alias, handled through Java's multi-label case syntax.
            case "reload", "rl":
                // A sender without the permission gets no reply at all; the command just ends.
                if(!sender.hasPermission("plhide.reload")) return;
                // Order matters: the config is reloaded first so the later steps see the new
                // values, the lists are cleared before they are loaded again so old entries don't
                // remain, and the group cache is cleared before any player refreshes its group.
                ProxyServer.getInstance().getScheduler().runAsync(plhide.getPlugin(), () -> {
                    plhide.loadConfig();
                    plhide.getListManager().clearLists();
                    plhide.getListManager().loadLists();
                    plhide.setDebugStatus(plhide.getConfig().getBoolean("debug"));
                    SimpleProxyGroup.clearCache();
                    for (PlHidePlayer player : plhide.getPlayerManager().getAll()) {
                        // Null entries from the manager are skipped so one missing player doesn't
                        // stop the refresh for the rest.
                        if(player == null) continue;
                        player.updateGroup();
                    }
                    // The reload has already happened by this point either way; checkConfig only
                    // decides whether the sender also gets the warning about config errors.
                    if(plhide.checkConfig()) {
                        sender.sendMessage(PlHideProBungee.PREFIX + "§9reloading complete");
                    }
                    else {
                        sender.sendMessage(PlHideProBungee.PREFIX + "§9reloading complete. §cAttention your config contains errors, check the console for details");
                    }
                });
                break;
            case "updatecheck":
                if(!sender.hasPermission("plhide.reload")) return;
                // The sender gets a message only when the update check returns one, since an empty
                // Optional sends nothing.
                ProxyServer.getInstance().getScheduler().runAsync(plhide.getPlugin(),  () -> Updater.updatecheck(false).ifPresent(sender::sendMessage));
                break;
            case "updategroup":
                // Needs a player name as the second argument, as in updategroup Steve.
                if (args.length > 1) {
                    String player = args[1];
                    // The proxy looks up online players by name and returns null when none
                    // matches, which leads to the not-found reply.
                    ProxiedPlayer proxiedPlayer = ProxyServer.getInstance().getPlayer(player);
                    if (proxiedPlayer != null) {
                        // Looks up the tracked wrapper for the online player and refreshes its
                        // group in place.
                        plhide.getPlayerManager().getPlHidePlayer(proxiedPlayer).updateGroup();
                        sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§aGroup updated");
                    } else {
                        sender.sendMessage(PlHideProBungee.PREFIX + "§cPlayer not found");
                    }
                }
                else {
                    sender.sendMessage(PlHideProBungee.PREFIX + "§cPlease specify a player");
                }
                break;
            case "check":
                // Uses the same permission as reload, and a denied sender again gets no reply.
                if(!sender.hasPermission("plhide.reload")) return;
                if(args.length > 1) {
                    String name = args[1];
                    ProxiedPlayer player = ProxyServer.getInstance().getPlayer(name);
                    if(player != null) {
                        // A single chat line reports the player's name and current server, group
                        // names, both group modes, inherited groups and the two unblock flags.
                        PlHidePlayer plHidePlayer = plhide.getPlayerManager().getPlHidePlayer(player);
                        sender.sendMessage(PlHideProBungee.PREFIX + "§aPlayer §7" + player.getName() +
                                " §aServer §7" + player.getServer().getInfo().getName() + " §aGroup §7" + plHidePlayer.getGroup().getGroupNames() +
                                " §aGroup mode commands §7" + plHidePlayer.getGroupModeCommands() + " §aGroup mode tabcomplete §7" + plHidePlayer.getGroupModeTabcomplete() +
                                " §aInherited groups §7" + plHidePlayer.getGroup().getInheritedGroups() + " §aUnblock pl-named-commands execution §7" +
                                plHidePlayer.unblockPluginNamedCommandsExecution() + " §aUnblock pl-named-commands tabcomplete §7" + plHidePlayer.unblockPluginNamedCommandsTabcomplete());
                    }
                    else {
                        sender.sendMessage(PlHideProBungee.PREFIX + "§cPlayer not found");
                    }
                }
                else {
                    // A missing player name gets the generic wrong-command reply instead of a
                    // prompt.
                    sender.sendMessage(PlHideProBungee.PREFIX + "§cWrong command");
                }
                break;
            // Any unknown subcommand points the sender to help.
            default:
                sender.sendMessage(PlHideProBungee.PREFIX + "§cWrong command");
                sender.sendMessage(PlHideProBungee.PREFIX + "§9/plhide-bungee help");
                break;
        }
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> list = new ArrayList<>();
        // Without plhide.reload the list stays empty, so such senders see no suggestions.
        if(sender.hasPermission("plhide.reload")) {
            // The first argument gets every subcommand name, the rl alias included.
            if(args.length == 1) {
                list.add("rl");
                list.add("reload");
                list.add("updatecheck");
                list.add("updategroup");
                list.add("help");
                list.add("check");
            }
            else if(args.length == 2) {
                // Player names are suggested only after check or updategroup, matched without
                // regard to case, and only from players online at that moment.
                if (args[0].equalsIgnoreCase("check") || args[0].equalsIgnoreCase("updategroup")) {
                    for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
                        list.add(player.getName());
                    }
                }
            }
        }
        // Keeps suggestions that start with the last typed argument, ignoring case, and an empty
        // argument keeps all of them. Typing "UP" leaves updatecheck and updategroup. If args
        // is empty, the list is empty too, so the predicate never indexes into it.
        list.removeIf(s -> {
            if(args[args.length-1].isEmpty()) return false;
            return !s.toLowerCase().startsWith(args[args.length-1].toLowerCase());
        });
        return list;
    }
}
