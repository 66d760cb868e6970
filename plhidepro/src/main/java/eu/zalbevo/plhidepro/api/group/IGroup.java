/*
 * A player's resolved group: its names, command and tab lists, inherited groups and two Node
 * trees.
 */
package eu.zalbevo.plhidepro.api.group;

import java.util.List;

public interface IGroup {
    List<String> getGroupNames();
    List<String> getCommandList();
    List<String> getTabcompleteList();
    List<String> getInheritedGroups();
    Node<String> getRootCommandNode();
    Node<String> getRootTabNode();
}
