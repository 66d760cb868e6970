// Stand-in for Bukkit's PluginCommandYamlParser: the commands a plugin.yml declares.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;

public class PluginCommandYamlParser {
    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        // Names only, without aliases.
        plugin.getDescription().getCommands().keySet().forEach(name -> commands.add(new PluginCommand(name, plugin)));
        return commands;
    }
}
