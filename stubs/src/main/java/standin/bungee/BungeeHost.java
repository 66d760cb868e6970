// Stand-in for a BungeeCord proxy: ProxyServer and PluginManager of the real API, run by the typed lines of README.md.
package standin.bungee;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.*;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BiFunction;
import java.util.jar.JarOutputStream;
import java.util.logging.*;
import java.util.zip.ZipEntry;

import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.*;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.packet.Commands;
import net.md_5.bungee.protocol.packet.PluginMessage;

import standin.luckperms.LuckPermsStandIn;
import standin.protocolize.PacketPipeline;

public class BungeeHost extends ProxyServer {
    private final File folder;
    private final StringBuffer out = new StringBuffer();
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final HostScheduler scheduler = new HostScheduler();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, ServerInfo> servers = new HashMap<>();
    private final List<String> channels = new ArrayList<>();
    private final CommandSender console = fake((m, a) -> switch (m) {
        case "getName" -> "CONSOLE";
        case "hasPermission" -> true;
        case "sendMessage" -> say("[console] " + text(a));
        default -> null;
    }, CommandSender.class);
    private final PacketPipeline pipeline = new PacketPipeline(this::getPlayer, this::received).install();
    private final PluginManager pluginManager;

    /** A connected player: its state, and the ProxiedPlayer the plug-ins see. */
    class Player {
        final String name;
        final UUID uuid;
        final int protocol;
        final Map<String, Boolean> permissions = new HashMap<>();
        ProxiedPlayer handle;
        String server;

        Player(String name, String server, int protocol) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.server = server;
            this.protocol = protocol;
            Connection.Unsafe unsafe = packet -> pipeline.send(uuid, packet);
            // one object is both the player and its pending connection
            handle = fake((m, a) -> switch (m) {
                case "getName", "getDisplayName" -> name;
                case "getUniqueId" -> uuid;
                case "getPendingConnection" -> handle;
                case "getVersion" -> protocol;
                case "getServer" -> this.server == null ? null : connection(getServerInfo(this.server));
                case "isConnected" -> players.containsValue(this);
                case "unsafe" -> unsafe;
                case "hasPermission" -> LuckPermsStandIn.get() == null ? permissions.getOrDefault((String) a[0], false)
                        : LuckPermsStandIn.get().has(uuid, (String) a[0], this.server).asBoolean();
                case "sendMessage" -> say(name + " sees: " + text(a));
                default -> null;
            }, ProxiedPlayer.class, PendingConnection.class);
        }
    }

    /** Stands in for the Protocolize plug-in the plug-ins depend on (the host installs the pipeline). */
    public static class ProtocolizePlugin extends Plugin {
        private final PluginDescription description = new PluginDescription("Protocolize", null, "stand-in", null, Set.of(), Set.of(), null, null, null);

        public ProtocolizePlugin() {
            super(ProxyServer.getInstance(), null);
        }

        public PluginDescription getDescription() { return description; }
    }

    /** A proxy on <folder>; writes plugins/bStats/config.yml (off) and the Protocolize plug-in's jar; with -Dstandin.luckperms=true, LuckPerms is loaded. */
    @SuppressWarnings("unchecked")
    public BungeeHost(File folder) throws IOException {
        this.folder = folder;
        File bStats = new File(getPluginsFolder(), "bStats/config.yml");
        if (bStats.getParentFile().mkdirs()) Files.writeString(bStats.toPath(), "enabled: false\n");
        File protocolize = new File(getPluginsFolder(), "Protocolize.jar");
        if (!protocolize.exists()) try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(protocolize))) {
            jar.putNextEntry(new ZipEntry("bungee.yml"));
            jar.write(("name: Protocolize\nmain: " + ProtocolizePlugin.class.getName() + "\nversion: stand-in\n").getBytes(StandardCharsets.UTF_8));
        }
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) {
                // BungeeCord's "took {1}ms to process" timing warnings tell of the machine's speed, not of what players and the console see
                if (r.getMessage().contains("ms to process")) return;
                say("[" + r.getLevel() + "] " + new SimpleFormatter().formatMessage(r) + (r.getThrown() == null ? "" : " " + r.getThrown()));
            }
            public void flush() { }
            public void close() { }
        });
        ProxyServer.setInstance(this);
        pluginManager = new PluginManager(this);
        if (Boolean.getBoolean("standin.luckperms")) try {
            LuckPermsStandIn.start();
            PluginDescription description = new PluginDescription("LuckPerms", null, "stand-in", null, Set.of(), Set.of(), null, null, null);
            Field loaded = PluginManager.class.getDeclaredField("plugins");
            loaded.setAccessible(true);
            ((Map<String, Plugin>) loaded.get(pluginManager)).put("LuckPerms", new Plugin(this, null) {
                public PluginDescription getDescription() { return description; }
            });
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    /** Loads and enables every plug-in in <folder>/plugins, as BungeeCord does on start. */
    public BungeeHost start() {
        pluginManager.detectPlugins(getPluginsFolder());
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        scheduler.advance(0);
        return this;
    }

    public static void main(String[] args) throws IOException {
        BungeeHost host = new BungeeHost(new File(args.length > 0 ? args[0] : ".")).start();
        Scanner in = new Scanner(System.in, StandardCharsets.UTF_8);
        for (String line = ""; !line.equals("stop"); ) host.run(line = in.hasNextLine() ? in.nextLine().trim() : "stop");
        System.exit(0);
    }

    /** Runs one typed line (and the async tasks it starts) and returns what was printed meanwhile. */
    public String run(String line) {
        return capture(() -> type(line.trim()));
    }

    /** Runs an action, then the async tasks it starts, and returns what was printed meanwhile. */
    public synchronized String capture(Runnable action) {
        out.setLength(0);
        try {
            action.run();
            scheduler.advance(0);
        } catch (RuntimeException e) {
            say("error: " + e);
            if (!(e instanceof IllegalArgumentException)) e.printStackTrace(System.out);
        }
        return out.toString();
    }

    private void type(String line) {
        String[] w = line.split(" ", 3);
        String rest = w.length > 2 ? w[2] : "";
        Player p = w.length > 1 ? players.get(w[1].toLowerCase()) : null;
        if (p == null && w[0].matches("switch|quit|perm|chat|tab|tree|brand|pluginmessage")) throw new IllegalArgumentException("no player " + line);
        switch (w[0]) {
            case "join" -> {
                String[] a = rest.split(" ");
                String server = a[0].isEmpty() ? "lobby" : a[0].equals("-") ? null : a[0];
                p = new Player(w[1], server, a.length > 1 ? Integer.parseInt(a[1]) : 763);
                players.put(w[1].toLowerCase(), p);
                if (LuckPermsStandIn.get() != null) LuckPermsStandIn.get().load(p.uuid, p.name);
                say(p.name + " joins" + (server == null ? "" : " " + server) + " (protocol " + p.protocol + ")");
                pluginManager.callEvent(new PostLoginEvent(p.handle));
                if (server != null) pluginManager.callEvent(new ServerSwitchEvent(p.handle, null));
            }
            case "switch" -> {
                ServerInfo from = p.server == null ? null : getServerInfo(p.server);
                p.server = rest;
                say(p.name + " switches to " + rest);
                pluginManager.callEvent(new ServerSwitchEvent(p.handle, from));
            }
            case "quit" -> {
                say(p.name + " quits");
                players.remove(p.name.toLowerCase());
                pluginManager.callEvent(new PlayerDisconnectEvent(p.handle));
            }
            case "perm" -> p.permissions.put(rest.split(" ")[0], !rest.endsWith(" false"));
            case "lp" -> LuckPermsStandIn.line(line.substring(2), this::say);
            case "chat" -> chat(p, rest);
            case "console" -> {
                if (!pluginManager.dispatchCommand(console, line.substring(8))) say("[console] Command not found");
            }
            case "tab" -> tab(p, rest);
            case "tree" -> {
                RootCommandNode<Object> root = new RootCommandNode<>();
                for (String path : rest.split(",")) {
                    CommandNode<Object> node = root;
                    for (String name : path.trim().split(" +")) if (!name.isEmpty()) {
                        node.addChild(new LiteralCommandNode<>(name, null));
                        node = node.getChild(name);
                    }
                }
                pipeline.send(p.uuid, new Commands(root));
            }
            case "brand" -> {
                ByteBuf buf = Unpooled.buffer();
                DefinedPacket.writeString(rest, buf);
                pipeline.send(p.uuid, new PluginMessage(p.protocol < 393 ? "MC|Brand" : "minecraft:brand", Arrays.copyOf(buf.array(), buf.writerIndex()), true));
            }
            case "pluginmessage" -> {
                // From the player's server to the player, or with "client" from the player's client to its server
                boolean client = rest.startsWith("client ");
                byte[] data = Base64.getDecoder().decode(rest.substring(client ? 7 : 0).trim());
                Server server = p.handle.getServer();
                Connection from = client ? p.handle : server, to = client ? server : p.handle;
                if (!pluginManager.callEvent(new PluginMessageEvent(from, to, "plhidepro:tab", data)).isCancelled()) {
                    if (client) server.sendData("plhidepro:tab", data);
                    else received(p.handle, new PluginMessage("plhidepro:tab", data, true));
                }
            }
            case "wait" -> scheduler.advance(Long.parseLong(w[1]));
            case "stop" -> {
                List<Plugin> plugins = new ArrayList<>(pluginManager.getPlugins());
                Collections.reverse(plugins);
                for (Plugin plugin : plugins) {
                    say("Disabling " + plugin.getDescription().getName());
                    plugin.onDisable();
                    scheduler.cancel(plugin);
                }
            }
            case "" -> { }
            default -> say("unknown line: " + line);
        }
    }

    /** BungeeCord's chat path: ChatEvent, then a proxy command or on to the server. */
    private void chat(Player p, String message) {
        say(p.name + " types " + message);
        ChatEvent event = pluginManager.callEvent(new ChatEvent(p.handle, p.handle.getServer(), message));
        message = event.getMessage();
        if (event.isCancelled()) say("-> cancelled");
        else if (event.isCommand() && pluginManager.dispatchCommand(p.handle, message.substring(1))) say("-> proxy runs " + message);
        else say("-> server " + (event.isCommand() ? "runs " : "gets chat ") + message);
    }

    /** BungeeCord's completion path: TabCompleteEvent, else the backend's offer and TabCompleteResponseEvent. */
    private void tab(Player p, String line) {
        int bar = line.indexOf(" | ");
        String cursor = bar < 0 ? line : line.substring(0, bar);
        List<String> suggestions = new ArrayList<>();
        if (cursor.startsWith("/")) pluginManager.dispatchCommand(p.handle, cursor.substring(1), suggestions);
        TabCompleteEvent event = pluginManager.callEvent(new TabCompleteEvent(p.handle, p.handle.getServer(), cursor, suggestions));
        if (!event.isCancelled() && event.getSuggestions().isEmpty()) {
            List<String> offered = new ArrayList<>(bar < 0 ? List.of() : List.of(line.substring(bar + 3).trim().split(" +")));
            offered.remove("");
            TabCompleteResponseEvent response = new TabCompleteResponseEvent(p.handle.getServer(), p.handle, offered);
            suggestions = pluginManager.callEvent(response).isCancelled() ? null : response.getSuggestions();
        } else suggestions = event.isCancelled() ? null : event.getSuggestions();
        say(p.name + (suggestions == null ? " gets no completion (cancelled)" : " gets suggestions: " + suggestions));
    }

    /** What reaches a player's client. */
    private void received(Object player, Object packet) {
        String name = ((ProxiedPlayer) player).getName();
        if (packet instanceof Commands commands) {
            List<String> paths = new ArrayList<>();
            paths(commands.getRoot(), "", paths);
            say(name + " gets command tree: " + (paths.isEmpty() ? "(empty)" : String.join(", ", paths)));
        } else if (packet instanceof PluginMessage message && message.getTag().matches("minecraft:brand|MC\\|Brand")) {
            say(name + " sees brand: " + ChatColor.stripColor(DefinedPacket.readString(Unpooled.wrappedBuffer(message.getData()))));
        } else if (packet instanceof PluginMessage message) {
            say(name + " gets plugin message " + message.getTag() + " " + Base64.getEncoder().encodeToString(message.getData()));
        }
    }

    private static void paths(CommandNode<?> node, String prefix, List<String> paths) {
        for (CommandNode<?> child : node.getChildren()) {
            if (child.getChildren().isEmpty()) paths.add(prefix + child.getName());
            else paths(child, prefix + child.getName() + " ", paths);
        }
    }

    /** Prints a line (kept for run's answer); null, for the fakes' answers. */
    public Object say(String line) {
        out.append(line).append('\n');
        System.out.println(line);
        return null;
    }

    /** The text of sendMessage's arguments (a String, or components), without colour codes. */
    private static String text(Object[] args) {
        Object a = args[args.length - 1];
        return ChatColor.stripColor(a instanceof BaseComponent[] c ? BaseComponent.toLegacyText(c) : a instanceof BaseComponent c ? c.toLegacyText() : (String) a);
    }

    private Server connection(ServerInfo info) {
        return fake((m, a) -> {
            if (m.equals("sendData")) info.sendData((String) a[0], (byte[]) a[1]);
            return m.equals("getInfo") ? info : null;
        }, Server.class);
    }

    /** An object of the interfaces answering each call by (method name, arguments); primitives default to 0. */
    @SuppressWarnings("unchecked")
    static <T> T fake(BiFunction<String, Object[], Object> calls, Class<?>... types) {
        return (T) Proxy.newProxyInstance(BungeeHost.class.getClassLoader(), types, (proxy, method, args) -> {
            Object r = switch (method.getName()) {
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> "fake " + types[0].getSimpleName();
                default -> calls.apply(method.getName(), args == null ? new Object[0] : args);
            };
            Class<?> t = method.getReturnType();
            return r == null && t.isPrimitive() && t != void.class ? Array.get(Array.newInstance(t, 1), 0) : r;
        });
    }

    public String getName() { return "BungeeCord"; }
    public String getVersion() { return "stand-in"; }
    /**
     * Gives the key itself; BungeeCord looks the key up in its message bundle and formats the
     * arguments into it.
     */
    public String getTranslation(String name, Object... args) { return name; }
    public Logger getLogger() { return logger; }
    public Collection<ProxiedPlayer> getPlayers() { return players.values().stream().map(p -> p.handle).toList(); }
    public ProxiedPlayer getPlayer(String name) { return getPlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findAny().orElse(null); }
    public ProxiedPlayer getPlayer(UUID uuid) { return getPlayers().stream().filter(p -> p.getUniqueId().equals(uuid)).findAny().orElse(null); }
    public Map<String, ServerInfo> getServers() { return servers; }
    public PluginManager getPluginManager() { return pluginManager; }
    /**
     * Null here, and the setter below ignores its argument; BungeeCord keeps and uses the adapter
     * it is given.
     */
    public ConfigurationAdapter getConfigurationAdapter() { return null; }
    public void setConfigurationAdapter(ConfigurationAdapter a) { }
    /**
     * Null here, and the setter below ignores its argument; BungeeCord stores the handler it is
     * given.
     */
    public ReconnectHandler getReconnectHandler() { return null; }
    public void setReconnectHandler(ReconnectHandler h) { }
    /**
     * Both forms only run the stop line, which disables the plug-ins, and the reason is ignored;
     * BungeeCord also disconnects every player with the reason and ends the process.
     */
    public void stop() { run("stop"); }
    public void stop(String reason) { run("stop"); }
    public void registerChannel(String channel) { channels.add(channel); }
    public void unregisterChannel(String channel) { channels.remove(channel); }
    public Collection<String> getChannels() { return channels; }
    public String getGameVersion() { return "1.20.1"; }
    public int getProtocolVersion() { return 763; }
    /**
     * The address, MOTD and restricted flag are ignored and the shared ServerInfo for the name
     * comes back; BungeeCord builds a new ServerInfo from all four.
     */
    public ServerInfo constructServerInfo(String name, InetSocketAddress a, String motd, boolean r) { return getServerInfo(name); }
    public ServerInfo constructServerInfo(String name, SocketAddress a, String motd, boolean r) { return getServerInfo(name); }
    public CommandSender getConsole() { return console; }
    public File getPluginsFolder() { return new File(folder, "plugins"); }
    public HostScheduler getScheduler() { return scheduler; }
    public int getOnlineCount() { return players.size(); }
    /**
     * Broadcasts print nothing and reach no player here; BungeeCord sends the message to every
     * player and to the console.
     */
    public void broadcast(String m) { }
    public void broadcast(BaseComponent... m) { }
    public void broadcast(BaseComponent m) { }
    /**
     * Always empty here; BungeeCord reads the disabled commands from its configuration.
     */
    public Collection<String> getDisabledCommands() { return List.of(); }
    /**
     * A fresh fake on each call, whose getters give null, zero or false; BungeeCord returns its
     * loaded configuration.
     */
    public ProxyConfig getConfig() { return fake((m, a) -> null, ProxyConfig.class); }
    /**
     * A case-sensitive prefix match with no exact-name shortcut; BungeeCord returns only the
     * player of that exact name if there is one, else matches prefixes ignoring case.
     */
    public Collection<ProxiedPlayer> matchPlayer(String name) { return getPlayers().stream().filter(p -> p.getName().startsWith(name)).toList(); }
    /**
     * Null here; BungeeCord returns a new Title.
     */
    public Title createTitle() { return null; }

    /** A server's ServerInfo; what the proxy sends it on a channel is printed. */
    @Override
    public synchronized ServerInfo getServerInfo(String name) {
        // Any name gets a ServerInfo, made once and remembered, so getServers grows with each name
        // asked for; BungeeCord gives null for a server not in its configuration.
        return servers.computeIfAbsent(name, n -> fake((m, a) -> switch (m) {
            case "getName" -> n;
            case "sendData" -> say("server " + n + " gets plugin message " + a[0] + " " + Base64.getEncoder().encodeToString((byte[]) a[1])) == null;
            default -> null;
        }, ServerInfo.class));
    }
}
