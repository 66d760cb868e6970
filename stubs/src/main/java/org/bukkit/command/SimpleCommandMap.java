// Stand-in for Bukkit's SimpleCommandMap: known commands by name and by "prefix:name".
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Server;

public class SimpleCommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();

    public SimpleCommandMap(Server server) {
    }

    public boolean register(String fallbackPrefix, Command command) {
        String name = command.getName().toLowerCase();
        knownCommands.put(fallbackPrefix.toLowerCase() + ":" + name, command);
        return knownCommands.putIfAbsent(name, command) == null;
    }

    public Map<String, Command> getKnownCommands() { return knownCommands; }
    public Command getCommand(String name) { return knownCommands.get(name.toLowerCase()); }

    /** Returns false when no such command is known. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ", -1);
        Command command = getCommand(args[0]);
        if (command == null) return false;
        command.execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        String[] args = cmdLine.split(" ", -1);
        Command command = getCommand(args[0]);
        // With no space typed yet this stub returns null; Bukkit instead lists the known command
        // names matching the typed prefix.
        return command == null || args.length < 2 ? null : command.tabComplete(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
    }
}
