// The stand-in Spigot 1.19.2 server: loads <folder>/plugins, then runs the typed lines (see README.md).
package standin.spigot;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import net.minecraft.network.protocol.game.PacketPlayOutCommands;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.v1_19_R1.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import standin.luckperms.LuckPermsStandIn;

/**
 * Wires a CraftServer to the plug-in manager, scheduler and ProtocolLib part, loads the plug-ins,
 * then turns each input line into joins, chat, commands, tab requests and command trees. Unlike a
 * real server, plain chat is printed without firing AsyncPlayerChatEvent, and joining fires no
 * AsyncPlayerPreLoginEvent. Tab requests ask the command map directly with no TabCompleteEvent,
 * and sending a command tree fires no PlayerCommandSendEvent.
 */
public final class SpigotHost {
    final PrintStream out;
    final CraftServer server;
    final Scheduler scheduler;
    final Plugins plugins;
    final ProtocolLibPart protocol;
    /** Below 1.13 (from -Dstandin.bukkit.version): legacy tab-completion packets. */
    final boolean legacy;
    private final Map<String, String> trees = new ConcurrentHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public void sendMessage(String message) { print("[console] " + strip(message)); }
        public String getName() { return "CONSOLE"; }
        public boolean hasPermission(String name) { return true; }
        public boolean isOp() { return true; }

        public void setOp(boolean value) {
        }
    };
    private boolean stopped;

    public SpigotHost(File folder, PrintStream out) throws Exception {
        this.out = out;
        String version = System.getProperty("standin.bukkit.version", "1.19.2-R0.1-SNAPSHOT");
        legacy = Integer.parseInt(version.split("[.-]")[1]) < 13;
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(new Handler() {
            public void publish(LogRecord r) {
                print("[" + r.getLoggerName() + "] " + (r.getLevel() == Level.INFO ? "" : r.getLevel() + ": ") + strip(new SimpleFormatter().formatMessage(r)));
                if (r.getThrown() != null) r.getThrown().printStackTrace(out);
            }

            public void flush() {
            }

            public void close() {
            }
        });
        scheduler = new Scheduler(out);
        plugins = new Plugins(this);
        server = new CraftServer(version, plugins, scheduler, console);
        Bukkit.setServer(server);
        for (String name : List.of("op", "deop", "gamemode", "give", "help", "list", "msg", "tp")) {
            server.getCommandMap().register("minecraft", new Vanilla(name));
        }
        for (String name : List.of("plugins", "pl", "version")) server.getCommandMap().register("bukkit", new Vanilla(name));
        File pluginFolder = new File(folder, "plugins");
        pluginFolder.mkdirs();
        JavaPluginLoader loader = new JavaPluginLoader(server);
        protocol = new ProtocolLibPart(this, loader, new File(pluginFolder, "ProtocolLib"));
        plugins.add(protocol.plugin);
        if (Boolean.getBoolean("standin.luckperms")) {
            LuckPermsStandIn.start();
            plugins.add(new JavaPlugin(loader, new PluginDescriptionFile("LuckPerms", "stand-in", LuckPermsStandIn.class.getName()), new File(pluginFolder, "LuckPerms"), null) { });
        }
        plugins.load(pluginFolder, loader);
        plugins.enableAll();
        scheduler.tick(); // the server starts ticking
        print("[Server] Done");
    }

    public static void main(String[] args) throws Exception {
        SpigotHost host = new SpigotHost(new File(args.length > 0 ? args[0] : "."), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !host.stopped && (line = in.readLine()) != null; ) host.line(line);
        if (!host.stopped) host.line("stop");
        System.exit(0);
    }

    static String strip(String text) { return text == null ? "null" : text.replaceAll("§.", ""); }

    synchronized void print(String line) {
        out.println(line);
        out.flush();
    }

    public Plugin plugin(String name) { return plugins.getPlugin(name); }

    /** Runs one typed line (see README.md). */
    public void line(String line) {
        String[] w = line.trim().split(" ", 3);
        try {
            switch (w[0]) {
                case "join" -> join(w[1]);
                case "quit" -> quit(online(w[1]));
                case "perm" -> {
                    String[] p = line.trim().split(" ");
                    known(p[1]).permissions.put(p[2], p.length < 4 || Boolean.parseBoolean(p[3]));
                }
                case "lp" -> LuckPermsStandIn.line(line.trim().substring(2), this::print);
                case "chat" -> chat(online(w[1]), w[2]);
                case "console" -> console(line.trim().substring(8));
                case "tab" -> {
                    String[] t = line.stripLeading().split(" ", 3);
                    String rest = t.length > 2 ? t[2] : "";
                    int bar = rest.indexOf(" | ");
                    String text = bar < 0 ? rest : rest.substring(0, bar);
                    protocol.tab(online(w[1]), text, bar < 0 ? offered(online(w[1]), text) : List.of(rest.substring(bar + 3).trim().split(" +")));
                }
                case "tree" -> sendTree(online(w[1]), w.length > 2 ? w[2] : "");
                case "brand" -> print(w[1] + " brand: " + w[2]);
                case "pluginmessage" -> server.getMessenger().dispatchIncomingMessage(online(w[1]), "plhidepro:tab", Base64.getDecoder().decode(w[2]));
                // Time passes only on wait lines, one tick per 50 ms asked and at least one, while
                // a real server ticks on its own every 50 ms.
                case "wait" -> {
                    for (long i = Math.max(1, Long.parseLong(w[1]) / 50); i > 0; i--) scheduler.tick();
                }
                case "stop" -> stop();
                case "switch", "" -> { }
                default -> print("Unknown line: " + line);
            }
        } catch (RuntimeException e) { print("Line failed: " + line + ": " + e); }
    }

    private StandinPlayer known(String name) {
        synchronized (server.getPlayerMap()) {
            return (StandinPlayer) server.getPlayerMap().computeIfAbsent(name.toLowerCase(), n -> new StandinPlayer(this, name));
        }
    }

    private StandinPlayer online(String name) {
        StandinPlayer player = (StandinPlayer) server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void join(String name) {
        StandinPlayer player = known(name);
        if (LuckPermsStandIn.get() != null) LuckPermsStandIn.get().load(player.getUniqueId(), name);
        PlayerLoginEvent login = new PlayerLoginEvent(player);
        plugins.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            print(name + " login refused: " + strip(login.getKickMessage()));
            return;
        }
        player.online = true;
        print(name + " joined");
        plugins.callEvent(new PlayerJoinEvent(player, name + " joined the game"));
    }

    void quit(StandinPlayer player) {
        plugins.callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
        player.online = false;
        print(player.getName() + " left");
    }

    private void chat(StandinPlayer player, String text) {
        if (!text.startsWith("/")) {
            print("<" + player.getName() + "> " + text);
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
        plugins.callEvent(event);
        if (event.isCancelled()) {
            print(player.getName() + ": " + text + " cancelled");
            return;
        }
        print(player.getName() + " -> server runs " + event.getMessage());
        if (!server.getCommandMap().dispatch(player, event.getMessage().substring(1))) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    private void console(String command) {
        ServerCommandEvent event = new ServerCommandEvent(console, command);
        plugins.callEvent(event);
        if (event.isCancelled()) print("console: " + command + " cancelled");
        else if (!server.getCommandMap().dispatch(console, event.getCommand())) console.sendMessage("Unknown command");
    }

    /** What the server offers for text when the line names no suggestions: command names, or the command's completion. */
    private List<String> offered(Player player, String text) {
        if (!text.startsWith("/")) return List.of();
        if (text.contains(" ")) {
            List<String> result = server.getCommandMap().tabComplete(player, text.substring(1));
            return result == null ? List.of() : result;
        }
        return server.getCommandMap().getKnownCommands().keySet().stream().filter(n -> ("/" + n).startsWith(text)).map(n -> legacy ? "/" + n : n).sorted().toList();
    }

    /** Sends the command tree (comma-separated literal paths; null resends the player's last one). */
    void sendTree(Player player, String paths) {
        if (paths == null) paths = trees.getOrDefault(player.getName(), String.join(", ", server.getCommandMap().getKnownCommands().keySet().stream().sorted().toList()));
        trees.put(player.getName(), paths);
        RootCommandNode<Object> root = new RootCommandNode<>();
        for (String path : paths.split(",")) {
            CommandNode<Object> node = root;
            for (String word : path.trim().split(" ")) {
                if (word.isEmpty()) continue;
                if (node.getChild(word) == null) node.addChild(new LiteralCommandNode<>(word, null));
                node = node.getChild(word);
            }
        }
        protocol.sendTree(player, new PacketPlayOutCommands(root));
    }

    private void stop() {
        List<Plugin> all = new ArrayList<>(Arrays.asList(plugins.getPlugins()));
        for (int i = all.size() - 1; i >= 0; i--) plugins.disablePlugin(all.get(i));
        stopped = true;
        print("[Server] Stopped");
    }

    /** The server's own commands: op and deop work (for operators and the console), the rest do nothing here. */
    private final class Vanilla extends Command {
        Vanilla(String name) { super(name); }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            if (!getName().endsWith("op")) return true;
            if (!sender.isOp()) sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            else if (args.length > 0) {
                known(args[0]).setOp(getName().equals("op"));
                sender.sendMessage(getName().equals("op") ? "Made " + args[0] + " a server operator" : "Made " + args[0] + " no longer a server operator");
            }
            return true;
        }
    }
}
