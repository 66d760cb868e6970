/*
 * Resolves which configured groups apply to a proxied player on their current server and merges
 * those groups' lists. getGroup keeps the highest-priority groups that are enabled on that server
 * and that the player holds "plhide.group.<name>" for. Players with "*" get the "*" group if it
 * exists, and anyone else with no match gets "default". getInheritedGroups follows
 * "inherited-groups" recursively. getConfigList gathers each group's per-server entries through
 * SimpleProxyGroup, then expands and de-duplicates them.
 */
package eu.zalbevo.plhidepro.group;

import eu.zalbevo.plhidepro.PlHidePro;
import eu.zalbevo.plhidepro.PlHideProvider;
import eu.zalbevo.plhidepro.PlHideProxyPlayer;
import eu.zalbevo.plhidepro.miscellaneous.IConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ProxyGroup extends Group {

    private final String serverName;

    public ProxyGroup(List<String> groupNames, String serverName, boolean legacy, PlHidePro plugin) {
        super(plugin);
        this.groupNameList = groupNames;
        this.serverName = serverName;
        this.isLegacy = legacy;
    }

    public static ProxyGroup getGroup(PlHideProxyPlayer player, PlHidePro plugin) {
        String serverName = player.getServerName();
        List<String> groupNames = new ArrayList<>();
        IConfig groups = PlHideProvider.getPlHidePro().getConfig().getSection("groups");

        if (player.hasPermission("*") && groups.containsKey("*")) groupNames.add("*");
        else {
            // Starts at 0, so a group with negative priority is never chosen, groups at 0 pile up,
            // and a higher one clears the rest. E.g. a=0, b=5, c=5 give [b, c].
            int priority = 0;
            for (String name : groups.getAllKeys()) {
                IConfig config = groups.getSection(name);
                List<String> servers = config.getStringList("enabled_servers");
                if (!player.hasPermission("plhide.group." + name)) continue;
                // A server entry matches by case-insensitive name or as a regex over the whole
                // server name, and "all" matches every server.
                if (!servers.contains("all") && servers.stream().noneMatch(s -> {
                    // Check by normal means
                    if (s.equalsIgnoreCase(serverName)) return true;
                    // Check with regex
                    return Pattern.matches(s, serverName);
                })) {
                    continue;
                }

                int curPriority = config.getInt("priority");

                if (curPriority > priority) {
                    priority = curPriority;
                    // If we found a group with priority > than the current, clear all found names
                    groupNames.clear();
                    groupNames.add(name);
                } else if (curPriority == priority) groupNames.add(name);
            }
            if (groupNames.isEmpty()) groupNames.add("default");
        }

        return new ProxyGroup(groupNames, serverName, player.isLegacy(), plugin);
    }

    @Override
    public List<String> getTabcompleteList() {
        List<String> list = super.getTabcompleteList();
        // Legacy players get each tab-complete entry prefixed with "/".
        if (isLegacy) list.replaceAll(s -> "/" + s);
        return list;
    }

    @Override
    protected List<String> getConfigList(Type listType) {
        List<String> list = new ArrayList<>();
        for (String name : groupNameList) {
            SimpleProxyGroup group = SimpleProxyGroup.getGroup(name, plHide);

            list.addAll(group.getList(listType, serverName));
            // Inherited lists are added for every root name and expanded inside the loop.
            // distinct() below removes the repeats and keeps each entry's first position.
            getInheritedGroups().forEach(inherit -> list.addAll(SimpleProxyGroup.getGroup(inherit, plHide).getList(listType, serverName)));
            replacePluginAndList(list);
        }

        return list.stream().distinct().collect(Collectors.toList());
    }

    @Override
    protected List<String> getInheritedGroups(List<String> checkedGroups) {
        List<String> out = new ArrayList<>();
        for (String rootGroup : groupNameList) {
            // checkedGroups is shared through the recursion and keyed by lowercase name, so each
            // group is visited once and inheritance cycles end.
            if (checkedGroups.contains(rootGroup.toLowerCase())) continue;
            checkedGroups.add(rootGroup.toLowerCase());
            out.add(rootGroup);

            IConfig groups = plHide.getConfig().getSection("groups");
            groups.getSection(rootGroup).getStringList("inherited-groups").forEach(name -> {
                List<String> servers = groups.getSection(name).getStringList("enabled_servers");
                for (String server : servers) {
                    // An inherited group is followed only if it is enabled on this server. break
                    // stops after the first matching entry so it is not recursed twice. The
                    // recursive call also returns that group's own name.
                    if (servers.contains("all") || server.equalsIgnoreCase(serverName) || Pattern.matches(server, serverName)) {
                        List<String> names = new ArrayList<>();
                        names.add(name);
                        ProxyGroup group = new ProxyGroup(names, serverName, isLegacy, plHide);
                        out.addAll(group.getInheritedGroups(checkedGroups));
                        break;
                    }
                }
            });
        }

        return out;
    }
}
