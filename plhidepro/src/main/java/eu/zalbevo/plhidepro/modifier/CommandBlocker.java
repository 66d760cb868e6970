/*
 * Decides whether a typed command line is withheld from the server by walking its lowercased words
 * down the player's group command tree. That tree is read as a whitelist or a blacklist, depending
 * on the player's command mode.
 */
package eu.zalbevo.plhidepro.modifier;

import eu.zalbevo.plhidepro.api.group.GroupMode;
import eu.zalbevo.plhidepro.api.group.Node;
import eu.zalbevo.plhidepro.api.player.PlHidePlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CommandBlocker {

	private final PlHidePlayer plHidePlayer;
	private final List<String> commandSplittedList;

	public CommandBlocker(PlHidePlayer plHidePlayer, String commandLine) {
		this.plHidePlayer = plHidePlayer;
		// The list is mutable because applyWhitelist consumes words from the front, so isBlocked
		// is meant to give its answer once per instance.
		this.commandSplittedList = new ArrayList<>(Arrays.asList(commandLine.toLowerCase(Locale.ROOT).split(" ")));
	}

	/*
		If the return value is true the command is not sent to the server
	 */
	public boolean isBlocked() {
		Node<String> rootCommandNode = plHidePlayer.getGroup().getRootCommandNode();
		if(plHidePlayer.getGroupModeCommands() == GroupMode.BLACKLIST) {
			if(commandSplittedList.get(0).contains(":")) {
				if (plHidePlayer.unblockPluginNamedCommandsExecution())
					return !applyWhitelist(rootCommandNode);
				return true;
			}
			return !applyWhitelist(rootCommandNode);
		}
		return applyWhitelist(rootCommandNode);
	}

	/**
	 * Returns false only when the words reach a leaf. With root, gamemode, creative, "gamemode
	 * creative" gives false, while "gamemode" or "gamemode survival" gives true, and isBlocked
	 * then inverts that result in blacklist mode.
	 */
	private boolean applyWhitelist(Node<String> node) {
		if(this.commandSplittedList.isEmpty()) {
			return node.hasChildren() && !node.containsChildren("~");
		}
		String commandName = this.commandSplittedList.remove(0);
		if (node.isRoot() && !node.containsChildren(commandName)) return true;

		if(node.hasChildren()) {
			if(node.containsChildren("~") && node.getChildren().size()==1) return true;
			else if(node.containsChildren(commandName)) {
				return applyWhitelist(node.getChild(commandName));
			} else if(node.containsChildren("*")) {
				return applyWhitelist(node.getChild("*"));
			}
			return true;
		}
		return false;
	}

}
