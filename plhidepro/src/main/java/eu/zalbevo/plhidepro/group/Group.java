/*
 * Base for a player's resolved group. It lazily fetches the command and tab-complete lists from
 * the subclass through getConfigList, caches them, and turns each into a tree of lowercase words.
 * Subclasses set groupNameList and isLegacy and supply config lookup and inheritance.
 * replacePluginAndList expands "plugin:" and "list:" entries in those lists. Each cached value is
 * built once per instance, so a changed config needs a new instance.
 */
package eu.zalbevo.plhidepro.group;

import eu.zalbevo.plhidepro.PlHidePro;
import eu.zalbevo.plhidepro.api.group.IGroup;
import eu.zalbevo.plhidepro.api.group.Node;
import eu.zalbevo.plhidepro.miscellaneous.CommandsListManager;
import eu.zalbevo.plhidepro.util.PluginCommandsInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class Group implements IGroup {

    protected List<String> commandsList, tabcompleteList, groupNameList, inheritedGroups;
    protected Node<String> rootCommandsNode, rootTabNode;
    protected boolean isLegacy;
    protected final PlHidePro plHide;

    public Group(PlHidePro plugin) {
        plHide = plugin;
    }

    @Override
    public final List<String> getGroupNames() {
        return Collections.unmodifiableList(groupNameList);
    }

    protected abstract List<String> getConfigList(Type type);

    /**
     * The loop runs backwards so removing entry i shifts no entry still to visit, and expansions
     * appended past the cursor are never expanded again. E.g. ["a","plugin:X"] becomes ["a",
     * ...X's commands], or just ["a"] with a warning if X yields none.
     */
    protected void replacePluginAndList(List<String> list) {
        for (int i = list.size() - 1; i >= 0; i--) {
            String s = list.get(i);
            if (s.startsWith("plugin:")) {
                list.remove(i);
                List<String> commandList = PluginCommandsInfo.getCommands(s.replace("plugin:", ""));
                if (commandList.isEmpty()) {
                    plHide.getLogger().warn("Can't find commands for plugin " + s.replace("plugin:", ""));
                    continue;
                }
                list.addAll(commandList);
            } else if (s.startsWith("list:")) {
                list.remove(i);
                CommandsListManager manager = plHide.getListManager();
                String listName = s.replaceFirst("list:", "");
                if (manager.hasList(listName)) {
                    list.addAll(manager.getList(listName));
                } else {
                    plHide.getLogger().warn("Couldn't find the list \"" + listName);
                }
            }
        }
    }

    @Override
    public List<String> getTabcompleteList() {
        if (tabcompleteList == null) tabcompleteList = getConfigList(Type.TABCOMPLETE);
        return tabcompleteList;
    }

    @Override
    public List<String> getCommandList() {
        if (commandsList == null) commandsList = getConfigList(Type.COMMANDS);
        return commandsList;
    }

    @Override
    public List<String> getInheritedGroups() {
        if (inheritedGroups == null) {
            inheritedGroups = getInheritedGroups(new ArrayList<>());
            // The group's own names are dropped, so the result holds only groups reached through
            // inheritance; groupNameList must already be set.
            inheritedGroups.removeIf(s -> groupNameList.contains(s));
        }
        return inheritedGroups;
    }

    protected abstract List<String> getInheritedGroups(List<String> checkedGroups);

    @Override
    public Node<String> getRootCommandNode() {
        if (rootCommandsNode == null) rootCommandsNode = getRootNode(getCommandList());
        return rootCommandsNode;
    }

    @Override
    public Node<String> getRootTabNode() {
        if (rootTabNode == null) rootTabNode = getRootNode(getTabcompleteList());
        return rootTabNode;
    }

    private Node<String> getRootNode(List<String> data) {
        Node<String> root = new Node<>();
        for (String commandPart : data) {
            // Each entry becomes a path from the root with one node per space-separated word, and
            // "%space%" lets one word hold a space. E.g. "gamemode creative" adds root →
            // "gamemode" → "creative", with current moving to whatever addChildren returns.
            String[] parts = commandPart.split(" ");
            Node<String> current = root;
            for (String s : parts) {
                if (s.contains("%space%")) s = s.replace("%space%", " ");
                current = current.addChildren(s.toLowerCase(Locale.ROOT));
            }
        }
        return root;
    }

    public enum Type {
        COMMANDS,TABCOMPLETE
    }
}
