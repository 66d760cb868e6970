package eu.zalbevo.plhidepro.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The commands of each plug-in, which "plugin:<name>" entries expand to. Plug-in names match
 * ignoring case.
 */
public class PluginCommandsInfo {

    /**
     * Keys are lowercased with Locale.ROOT, so lookups do not depend on the server locale. Every
     * access is synchronized on the class.
     */
    private static final HashMap<String, List<String>> pluginCommands = new HashMap<>();

    public static synchronized void addCommand(String plugin, String command) {
        List<String> commands = pluginCommands.computeIfAbsent(plugin.toLowerCase(Locale.ROOT), k -> new ArrayList<>());
        // Duplicates are skipped by case-sensitive comparison, and insertion order is kept.
        if (!commands.contains(command)) commands.add(command);
    }

    public static synchronized void addCommands(String plugin, List<String> commands) {
        commands.forEach(command -> addCommand(plugin, command));
    }

    /**
     * @return a copy of the plug-in's commands, empty for an unknown plug-in
     */
    public static synchronized List<String> getCommands(String plugin) {
        return new ArrayList<>(pluginCommands.getOrDefault(plugin.toLowerCase(Locale.ROOT), new ArrayList<>()));
    }

    /**
     * A deep copy, so callers can iterate or serialize it without holding the lock.
     */
    public static synchronized HashMap<String, List<String>> getPluginCommandsHashMap() {
        HashMap<String, List<String>> copy = new HashMap<>();
        pluginCommands.forEach((plugin, commands) -> copy.put(plugin, new ArrayList<>(commands)));
        return copy;
    }
}
