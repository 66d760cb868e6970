/*
 * Handles the /plhide admin command and completes its first argument. With no argument, or with
 * help, it prints usage and the version. The reload, rl, updatecheck, check and updategroup
 * subcommands need the plhide.reload permission and send nothing without it. reload rebuilds the
 * configuration and every online player's entry on the main thread, while updatecheck runs off it.
 * check and updategroup act on a named online player and defer to the proxy when proxy mode is on.
 */
package eu.zalbevo.plhidepro.spigot;

import eu.zalbevo.plhidepro.api.player.PlHidePlayer;
import eu.zalbevo.plhidepro.spigot.impl.PlHideSpigotPlayer;
import eu.zalbevo.plhidepro.util.Updater;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class PlHideCmd implements CommandExecutor, TabCompleter {

	private final PlHideProSpigot plhide;

	public PlHideCmd(PlHideProSpigot plhide) {
		this.plhide = plhide;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if(args.length==0) {
			sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§9Author §8|§7 Alex Sample");
			sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§9Version §8|§7 " + plhide.getPlugin().getDescription().getVersion());
			sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§9/plhide reload §8|§7 Reloads the config");
			sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§9/plhide updatecheck §8|§7 Checks if there is a newer version");
			sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§9/plhide check <Player> §8|§7 Retrieves information about the player");
			sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§9/plhide updategroup <Player> §8|§7 Updates the group for the player");
			return true;
		}

		Player player;
		PlHidePlayer plHidePlayer;

		// The match is case-sensitive, so "Reload" falls through to default.
		switch(args[0]) {
			case "reload":
			case "rl":
				if (sender.hasPermission("plhide.reload")) {
					// Runs as a task on the main thread, which also reads the lists and players.
					// createConfig runs before reloadConfig, and the lists are cleared before
					// loading so removed entries do not survive.
					Bukkit.getScheduler().runTask(this.plhide.getPlugin(), () -> {
						this.plhide.createConfig();
						this.plhide.getPlugin().reloadConfig();
						this.plhide.getListManager().clearLists();
						this.plhide.getListManager().loadLists();
						FileConfiguration config = plhide.getPlugin().getConfig();
						// Operator allowance and debug logging are refreshed from the reloaded
						// config before the groups are checked.
						this.plhide.getOpListener().setAllowedOperators(config.getStringList("allowed-operators"));
						this.plhide.getDebugLogger().setActive(this.plhide.getPlugin().getConfig().getBoolean("debug"));
						// When checkGroups fails, players are not re-registered and their command
						// trees are not resent, so only the warning reports the failed load.
						if(this.plhide.checkGroups()) {
							Bukkit.getOnlinePlayers().forEach(e -> {
								// Replacing each online player's entry means later checks use a
								// player object built after the lists were reloaded.
								// updateCommands then makes the server resend its command tree, so
								// client suggestions change at once.
								this.plhide.getPlayerManager().registerPlayer(new PlHideSpigotPlayer(e, this.plhide));

								if(!this.plhide.isLegacy()) {
									e.updateCommands();
								}
							});
							sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§9reloading complete");
						} else {
							sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§9reloading complete. §cAttention your config contains errors, check the console for details");
						}
					});
				}
				break;
			case "help":
				sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§9Author §8|§7 Alex Sample");
				sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§9Version §8|§7 " + plhide.getPlugin().getDescription().getVersion());
				sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§9/plhide reload §8|§7 Reloads the config");
				sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§9/plhide updatecheck §8|§7 Checks if there is a newer version");
				sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§9/plhide check <Player> §8|§7 Retrieves information about the player");
				sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§9/plhide updategroup <Player> §8|§7 Updates the group for the player");
				break;
			case "updatecheck":
				if(sender.hasPermission("plhide.reload")) {
					// This runs asynchronously, and the sender is answered only when the returned
					// Optional holds a message.
					Bukkit.getScheduler().runTaskAsynchronously(this.plhide.getPlugin(), ()-> Updater.updatecheck(true).ifPresent(sender::sendMessage));
				}
				break;

			case "check":
				if(!sender.hasPermission("plhide.reload")) break;
				// In proxy mode the group system is deactivated here, so check refuses before
				// looking up the player.
				if(plhide.isUsingProxy()) {
					sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§cGroup system deactivated due to proxy-mode enabled. Use proxy plugin command instead.");
					return true;
				}
				if(args.length> 1) {
					player = Bukkit.getPlayer(args[1]);
					if (player == null) {
						sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§cPlayer not found");
						break;
					}
					plHidePlayer = this.plhide.getPlayerManager().getPlHidePlayer(player);
					sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§aPlayer §7" + player.getName() +
							" §aGroup §7" + plHidePlayer.getGroup().getGroupNames() +
							" §aGroup mode commands §7" + plHidePlayer.getGroupModeCommands() +
							" §aGroup mode tabcomplete §7" + plHidePlayer.getGroupModeTabcomplete() +
							" §aInherited groups §7" + plHidePlayer.getGroup().getInheritedGroups() +
							" §aUnblock pl-named-commands execution §7" + plHidePlayer.unblockPluginNamedCommandsExecution() +
							" §aUnblock pl-named-commands tabcomplete §7" + plHidePlayer.unblockPluginNamedCommandsTabcomplete());
				} else {
					sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§cWrong command");
				}
				break;
			case "updategroup":
				if(!sender.hasPermission("plhide.reload")) break;
				if(args.length> 1) {
					// The player is looked up before the proxy check, so a name that is not online
					// is rejected even in proxy mode.
					player = Bukkit.getPlayer(args[1]);
					if (player == null) {
						sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§cPlayer not found");
						break;
					}
					if(plhide.isUsingProxy()) {
						// The request is forwarded to the proxy, and no local player object is
						// updated.
						this.plhide.getPluginMessageHandler().sendUpdateGroupRequest(player);
						sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§aSending group update to Proxy.");
						return true;
					}
					plHidePlayer = this.plhide.getPlayerManager().getPlHidePlayer(player);
					plHidePlayer.updateGroup();
					sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§aGroup updated");
				} else {
					sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§cPlease specify a player");
				}
				break;
			default:
				sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§cWrong Command");
				sender.sendMessage("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§9/plhide help");
		}
		// Returning true on every path keeps Bukkit from printing the command's usage text.
		return true;
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		// Only the subcommand word is completed, and senders without the permission get an empty
		// list.
		if(args.length == 1) {
			List<String> options = new ArrayList<>();
			if(sender.hasPermission("plhide.reload")) {
				options.add("rl");
				options.add("reload");
				options.add("updatecheck");
				options.add("updategroup");
				options.add("check");
				options.add("help");
			}
			options.removeIf(text -> {
				// An empty partial word keeps every option. Otherwise options are matched by
				// case-insensitive prefix, so "U" keeps updatecheck and updategroup.
				if(args[args.length-1].isEmpty()) return false;
				return !text.toLowerCase().startsWith(args[args.length - 1].toLowerCase());
			});
			return options;
		}
		// Returning null lets Bukkit fall back to its default completion, which lists online
		// player names, for the player argument of check and updategroup.
		return null;
	}

}
