/*
 * Prunes a Brigadier command tree before it reaches a player, so that hidden commands and
 * arguments drop out of client-side suggestions. The group's tab-completion tree guides the
 * pruning in blacklist or whitelist mode, and both walks follow redirects and recurse in step
 * through the two trees.
 */
package eu.zalbevo.plhidepro.modifier;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import eu.zalbevo.plhidepro.api.group.GroupMode;
import eu.zalbevo.plhidepro.api.group.IGroup;
import eu.zalbevo.plhidepro.api.group.Node;
import eu.zalbevo.plhidepro.api.player.PlHidePlayer;

import java.util.Iterator;
import java.util.Locale;

public class SuggestionEditor {

	public static void editSuggestion(RootCommandNode<?> rootNode, PlHidePlayer plHidePlayer) {
		IGroup group = plHidePlayer.getGroup();
		if(plHidePlayer.getGroupModeTabcomplete()== GroupMode.BLACKLIST) {
			if(! plHidePlayer.unblockPluginNamedCommandsTabcomplete()) {
				rootNode.getChildren().removeIf(node -> node.getName().contains(":"));
			}
			applyBlacklist(rootNode, group.getRootTabNode());
		} else {
			applyWhitelist(rootNode, group.getRootTabNode());
		}
	}

	private static void applyBlacklist(CommandNode<?> rootNode, Node<String> tabNode) {
		// When a node redirects, pruning applies to the children of the redirect target instead of
		// the node's own children.
		if(rootNode.getRedirect() != null) {
			rootNode = rootNode.getRedirect();
		}
		rootNode.getChildren().removeIf(children -> {
			String name = children.getName().toLowerCase(Locale.ROOT);
			if(tabNode.containsChildren(name)) {
				Node<String> childNode = tabNode.getChild(name);
				// A blacklist entry without children hides the whole command or argument, while an
				// entry with children only hides parts beneath it.
				if(!childNode.hasChildren()) {
					return true;
				}
				applyBlacklist(children, childNode);
			}
			return false;
		});
	}

	private static void applyWhitelist(CommandNode<?> rootNode, Node<String> tabNode) {
		if(rootNode.getRedirect() != null) {
			rootNode = rootNode.getRedirect();
		}
		Iterator<? extends CommandNode<?>> iterator = rootNode.getChildren().iterator();
		while(iterator.hasNext()) {
			CommandNode<?> children = iterator.next();
			String name = children.getName().toLowerCase(Locale.ROOT);
			// At the root, unlisted commands are removed, but a child named "args" is kept.
			if(tabNode.isRoot() && (!tabNode.containsChildren(name) && !name.equals("args"))) {
				iterator.remove();
			}
			else if(tabNode.hasChildren()) {
				if(tabNode.containsChildren(name)) {
					applyWhitelist(children, tabNode.getChild(name));
				} else if(tabNode.containsChildren("~")) {
					// "~" removes every child it does not list, "args" included.
					iterator.remove();
				}
				else if(tabNode.containsChildren("*")) {
					applyWhitelist(children, tabNode.getChild("*"));
				} else if(!name.equals("args")) {
					iterator.remove();
				}
			}
		}
	}

}
