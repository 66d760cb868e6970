/*
 * Works out which config groups a server player belongs to and builds that group's command and
 * tab-complete lists. getGroup picks group names by permission and priority. getConfigList merges
 * the lists of those groups and of the groups they inherit, passes the result through
 * replacePluginAndList and removes duplicates. getInheritedGroups walks inherited-groups depth
 * first and shares one list of visited names across the recursion.
 */
package eu.zalbevo.plhidepro.group;

import eu.zalbevo.plhidepro.PlHidePro;
import eu.zalbevo.plhidepro.miscellaneous.IConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

/**
 * A group of the server's config: groups.<name>.commands, .tabcomplete and .inherited-groups, for
 * every server alike.
 */
public class SpigotGroup extends Group {

    public SpigotGroup(List<String> groupNames, boolean legacy, PlHidePro plugin) {
        super(plugin);
        this.groupNameList = groupNames;
        this.isLegacy = legacy;
    }

    /**
     * Chosen as ProxyGroup chooses: "*" for holders of "*", else the highest priority among the
     * groups the player has plhide.group.<name> for, else "default".
     */
    public static SpigotGroup getGroup(Player player, boolean legacy, PlHidePro plugin) {
        List<String> groupNames = new ArrayList<>();
        IConfig groups = plugin.getConfig().getSection("groups");

        // The "*" group applies only when it is configured; a holder of "*" without that group
        // falls through to the priority search.
        if (player.hasPermission("*") && groups.containsKey("*")) groupNames.add("*");
        else {
            // Starting at 0 means groups with priority 0, or with no priority (getInt gives 0),
            // tie with the start and are added. Example: permitted groups a(0), b(5), c(5) give
            // [b, c], because b clears a and c ties with b.
            int priority = 0;
            for (String name : groups.getAllKeys()) {
                if (!player.hasPermission("plhide.group." + name)) continue;
                int curPriority = groups.getSection(name).getInt("priority");
                if (curPriority > priority) {
                    priority = curPriority;
                    groupNames.clear();
                    groupNames.add(name);
                } else if (curPriority == priority) groupNames.add(name);
            }
            // No permitted group, or only negative priorities, falls back to "default".
            if (groupNames.isEmpty()) groupNames.add("default");
        }
        return new SpigotGroup(groupNames, legacy, plugin);
    }

    @Override
    protected List<String> getConfigList(Type listType) {
        // Any type other than COMMANDS reads the tabcomplete key.
        String key = listType == Type.COMMANDS ? "commands" : "tabcomplete";
        IConfig groups = plHide.getConfig().getSection("groups");
        List<String> list = new ArrayList<>();
        for (String name : groupNameList) {
            // A group that is missing from the config gives an empty section and so adds nothing.
            list.addAll(groups.getSection(name).getStringList(key));
        }
        // Entries of inherited groups come after the group's own, and that order is what the
        // distinct step below keeps.
        getInheritedGroups().forEach(inherit -> list.addAll(groups.getSection(inherit).getStringList(key)));
        replacePluginAndList(list);
        // Legacy clients complete with the leading slash, so the tab entries carry it too.
        if (isLegacy && listType == Type.TABCOMPLETE) list.replaceAll(s -> "/" + s);
        // distinct keeps the first occurrence, so the result follows the own-then-inherited order.
        return list.stream().distinct().collect(Collectors.toList());
    }

    @Override
    protected List<String> getInheritedGroups(List<String> checkedGroups) {
        List<String> out = new ArrayList<>();
        for (String rootGroup : groupNameList) {
            // checkedGroups holds lowercase names, which stops inheritance cycles.
            if (checkedGroups.contains(rootGroup.toLowerCase())) continue;
            // The group is marked before recursing, so a cycle stops. Example: a inherits b and b
            // inherits a; starting at a gives [a, b], because b's inherited a is already marked.
            checkedGroups.add(rootGroup.toLowerCase());
            out.add(rootGroup);
            // Each inherited name is resolved by a new single-name SpigotGroup that shares
            // checkedGroups, which gives a depth-first order.
            plHide.getConfig().getSection("groups").getSection(rootGroup).getStringList("inherited-groups").forEach(name ->
                    out.addAll(new SpigotGroup(List.of(name), isLegacy, plHide).getInheritedGroups(checkedGroups)));
        }
        return out;
    }
}
