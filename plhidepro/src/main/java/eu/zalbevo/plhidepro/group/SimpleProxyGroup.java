/*
 * Holds one group's per-server "commands" and "tabcomplete" lists, read once from
 * "groups.<name>.servers". Instances are cached in a static map by group name until clearCache is
 * called. getList merges the entries whose server key matches a given server name.
 */
package eu.zalbevo.plhidepro.group;

import eu.zalbevo.plhidepro.PlHidePro;
import eu.zalbevo.plhidepro.miscellaneous.IConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public class SimpleProxyGroup {

    private final HashMap<String, List<String>> commandsMap, tabcompleteMap;
    private static final HashMap<String, SimpleProxyGroup> cache = new HashMap<>();

    private SimpleProxyGroup(String groupName, PlHidePro plHide) {
        commandsMap = new HashMap<>();
        tabcompleteMap = new HashMap<>();

        IConfig config = plHide.getConfig().getSection("groups", groupName, "servers");
        for (String path : config.getAllKeys()) {
            commandsMap.put(path, config.getSection(path).getStringList("commands"));
            tabcompleteMap.put(path, config.getSection(path).getStringList("tabcomplete"));
        }
    }

    public static void clearCache() {
        cache.clear();
    }

    public static SimpleProxyGroup getGroup(String groupName, PlHidePro plHide) {
        // The key is the exact groupName, so config edits are seen only after clearCache.
        if (cache.containsKey(groupName)) return cache.get(groupName);

        SimpleProxyGroup group = new SimpleProxyGroup(groupName, plHide);
        cache.put(groupName, group);
        return group;
    }

    public List<String> getList(Group.Type listType, String serverName) {
        HashMap<String, List<String>> map = null;
        switch (listType) {
            case COMMANDS:
                map = commandsMap;
                break;
            case TABCOMPLETE:
                map = tabcompleteMap;
                break;
            default:
                break;
        }

        List<String> list = new ArrayList<>();
        AtomicBoolean inside = new AtomicBoolean();
        // Each key is a regex matched against the whole server name, and "all" lists are always
        // added, in HashMap order. If no key matched, "fallback" is added. E.g. keys "lobby.*",
        // "all", "fallback" give all + fallback for server "survival", but lobby.* + all for
        // "lobby1".
        map.forEach((s, strings) -> {
            if (Pattern.matches(s, serverName)) {
                list.addAll(strings);
                inside.set(true);
            } else if (s.equals("all")) list.addAll(strings);
        });
        if (!inside.get() && map.containsKey("fallback")) list.addAll(map.get("fallback"));
        return Collections.unmodifiableList(list);
    }
}
