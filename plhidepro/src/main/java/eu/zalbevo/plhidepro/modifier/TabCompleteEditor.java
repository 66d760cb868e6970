/*
 * Filters the suggestion strings offered for a partly typed command so that hidden commands and
 * arguments are not shown, guided by the group's tab-completion tree. When setLegacyCompletion is
 * used, it must run before change, because it trims the partial last word from input and filters
 * by that prefix. change then splits input into words and walks the tree in whitelist or blacklist
 * mode. Both walks consume splittedInput from the front and remove entries from suggestionList in
 * place.
 */
package eu.zalbevo.plhidepro.modifier;

import eu.zalbevo.plhidepro.api.group.GroupMode;
import eu.zalbevo.plhidepro.api.group.IGroup;
import eu.zalbevo.plhidepro.api.group.Node;
import eu.zalbevo.plhidepro.api.player.PlHidePlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TabCompleteEditor {

    private String input;
    /**
     * This holds the caller's own list reference, so every removal made here changes the list the
     * caller goes on to use.
     */
    private final List<String> suggestionList;
    private final PlHidePlayer plHidePlayer;
    private final IGroup group;
    private List<String> splittedInput;

    public TabCompleteEditor(PlHidePlayer plHidePlayer, String input, List<String> suggestionList) {
        this.plHidePlayer = plHidePlayer;
        this.group = plHidePlayer.getGroup();
        this.input = input.toLowerCase(Locale.ROOT);
        this.suggestionList = suggestionList;
    }

    public TabCompleteEditor setLegacyCompletion() {
        // For example, "gamemode cr" keeps only suggestions starting with "cr" and leaves input as
        // "gamemode", while "gam" leaves input empty.
        if (!input.endsWith(" ")) {
            int lastSpaceIndex = input.lastIndexOf(" ");
            String toComplete;
            if (lastSpaceIndex == -1) {
                toComplete = this.input;
                this.input = "";
            } else {
                toComplete = this.input.substring(lastSpaceIndex + 1);
                this.input = this.input.substring(0, lastSpaceIndex);
            }
            this.suggestionList.removeIf(e -> {
                e = e.toLowerCase(Locale.ROOT);
                return !e.startsWith(toComplete);
            });
        }
        return this;
    }

    public void change() {
        // consecutive spaces keep an argument consisting of a space
        input = input.replace("  ", " %space%");
        // String.split drops trailing empty strings, so "gamemode " gives one word, the same as
        // "gamemode". For that reason the root check in applyBlacklist reads the trailing space
        // from input instead.
        String[] split = input.split(" ");
        for (int i = split.length-1; i >= 0; i--) {
            split[i] = split[i].replace("%space%", " ");
        }
        this.splittedInput = new ArrayList<>(Arrays.asList(split));
        Node<String> rootNode = group.getRootTabNode();
        if(splittedInput.size() == 1) {
            if(!plHidePlayer.unblockPluginNamedCommandsTabcomplete()) {
                suggestionList.removeIf(e -> e.contains(":"));
            }
        }
        if(plHidePlayer.getGroupModeTabcomplete()==GroupMode.WHITELIST) {
            applyWhitelist(rootNode);
        } else {
            applyBlacklist(rootNode);
        }
    }

    private void applyWhitelist(Node<String> node) {
        // Once every word is consumed, only suggestions listed under the reached node survive,
        // unless that node has a "*" child; a node without children keeps all suggestions.
        if(splittedInput.isEmpty()) {
            if(node.hasChildren()) {
                if(!node.containsChildren("*"))
                suggestionList.removeIf(e -> !node.containsChildren(e.toLowerCase(Locale.ROOT)));
            }
        } else {
            String currentArg = splittedInput.remove(0);
                if (node.hasChildren()) {
                    // "~" alone hides every suggestion from this point on; beside other entries
                    // it hides only the unlisted ones.
                    if (node.containsChildren("~") && node.getChildren().size() == 1) {
                        suggestionList.clear();
                    } else if (node.containsChildren(currentArg)) {
                        applyWhitelist(node.getChild(currentArg));
                    } else if (node.containsChildren("*")) {
                        applyWhitelist(node.getChild("*"));
                    } else {
                        suggestionList.removeIf(e -> !node.containsChildren(e.toLowerCase(Locale.ROOT)));
                    }
                }
        }
    }

    private void applyBlacklist(Node<String> node) {
        // When the words are used up, a node with children hides only its leaf entries, while
        // reaching a blacklisted leaf hides all suggestions.
        if(splittedInput.size() == 0) {
            if(node.hasChildren()) {
                removeNotContainingSuggestion(node);
            } else {
                suggestionList.clear();
            }
            return;
        }
        if(node.isRoot()) {
            // While only the command name is being typed (one word, no trailing space), root-level
            // leaf entries are removed from the suggestions and the walk stops.
            if(splittedInput.size() == 1 && !input.endsWith(" ")) {
                if (node.hasChildren()) {
                    removeNotContainingSuggestion(node);
                }
                return;
            }
            if(!node.hasChildren()) return;
        }
        String currentArg = splittedInput.remove(0);
        if(node.hasChildren()) {
            if(node.containsChildren(currentArg)) {
                applyBlacklist(node.getChild(currentArg));
            } else {
                // An unknown last word filters this node's entries. An unknown word with more
                // words after it descends only through "*"; otherwise nothing is removed.
                if (splittedInput.size() == 0) {
                    removeNotContainingSuggestion(node);
                } else if(node.containsChildren("*")) {
                    applyBlacklist(node.getChild("*"));
                }
            }
        } else {
            suggestionList.clear();
        }
    }

    private void removeNotContainingSuggestion(Node<String> node) {
        // Example: a blacklist entry for gamemode that lists creative as a leaf removes "creative"
        // and keeps "survival". A "*" child without children hides everything.
        if(node.containsChildren("*") && !node.getChild("*").hasChildren()) {
            suggestionList.clear();
        } else {
            suggestionList.removeIf(e -> {
                String e2 = e.toLowerCase(Locale.ROOT);
                if (node.containsChildren(e2)) {
                    return !node.getChild(e2).hasChildren();
                }
                return false;
            });
        }
    }

}
