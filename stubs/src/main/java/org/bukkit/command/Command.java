// Stand-in for Bukkit's Command.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;

    protected Command(String name) { this.name = name; }
    public String getName() { return name; }
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** As Bukkit: by default the online players' names matching the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // No canSee filter or sorting, unlike Bukkit.
            if (p.getName().toLowerCase().startsWith(args[args.length - 1].toLowerCase())) names.add(p.getName());
        }
        return names;
    }
}
