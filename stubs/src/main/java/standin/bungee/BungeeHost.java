// Stand-in for a BungeeCord proxy: the real API's ProxyServer and PluginManager loading the jars in
// <folder>/plugins, players as proxies, and the typed lines of PLAN.md on standard input.
package standin.bungee;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.event.TabCompleteResponseEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.packet.Commands;
import net.md_5.bungee.protocol.packet.PluginMessage;

import standin.protocolize.PacketPipeline;

public class BungeeHost extends ProxyServer {
    private final File folder;
    private final StringBuilder out = new StringBuilder();
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final HostScheduler scheduler = new HostScheduler();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, ServerInfo> servers = new HashMap<>();
    private final List<String> channels = new ArrayList<>();
    private final CommandSender console;
    private final PluginManager pluginManager;
    private final PacketPipeline pipeline;

    /** A connected player: its state, and the ProxiedPlayer the plug-ins see. */
    public class Player {
        final String name;
        final UUID uuid;
        final int protocol;
        final Map<String, Boolean> permissions = new HashMap<>();
        final ProxiedPlayer handle;
        String server;
        boolean connected = true;

        Player(String name, String server, int protocol) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.server = server;
            this.protocol = protocol;
            Connection.Unsafe unsafe = packet -> pipeline.send(uuid, packet);
            PendingConnection pending = fake(PendingConnection.class, m -> switch (m) {
                case "getVersion" -> protocol;
                case "isConnected" -> connected;
                case "getName" -> name;
                case "getUniqueId" -> uuid;
                case "unsafe" -> unsafe;
                default -> null;
            });
            handle = fake(ProxiedPlayer.class, m -> switch (m) {
                case "getName", "getDisplayName" -> name;
                case "getUniqueId" -> uuid;
                case "getPendingConnection" -> pending;
                case "getServer" -> this.server == null ? null : connection(getServerInfo(this.server));
                case "isConnected" -> connected;
                case "unsafe" -> unsafe;
                case "getPermissions" -> permissions.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
                default -> null;
            }, (m, a) -> switch (m) {
                case "hasPermission" -> permissions.getOrDefault((String) a[0], false);
                case "setPermission" -> permissions.put((String) a[0], (Boolean) a[1]);
                case "sendMessage" -> {
                    say(name + " sees: " + text(a));
                    yield null;
                }
                default -> null;
            });
        }
    }

    public BungeeHost(File folder) throws IOException {
        this.folder = folder;
        File plugins = getPluginsFolder();
        File bStats = new File(plugins, "bStats/config.yml");
        if (!bStats.exists()) {
            bStats.getParentFile().mkdirs();
            Files.writeString(bStats.toPath(), "enabled: false\n");
        }
        File protocolize = new File(plugins, "Protocolize.jar");
        if (!protocolize.exists()) {
            try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(protocolize))) {
                jar.putNextEntry(new ZipEntry("bungee.yml"));
                jar.write(("name: Protocolize\nmain: " + ProtocolizePlugin.class.getName() + "\nversion: stand-in\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                say("[" + record.getLevel() + "] " + new SimpleFormatter().formatMessage(record)
                        + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        console = fake(CommandSender.class, m -> m.equals("getName") ? "CONSOLE" : null, (m, a) -> switch (m) {
            case "hasPermission" -> true;
            case "sendMessage" -> {
                say("[console] " + text(a));
                yield null;
            }
            default -> null;
        });
        ProxyServer.setInstance(this);
        pipeline = new PacketPipeline(uuid -> players.values().stream().filter(p -> p.uuid.equals(uuid) && p.connected)
                .map(p -> p.handle).findFirst().orElse(null), (player, packet) -> received((ProxiedPlayer) player, packet)).install();
        pluginManager = new PluginManager(this);
    }

    /** Loads and enables every plug-in in <folder>/plugins, as BungeeCord does on start. */
    public BungeeHost start() {
        pluginManager.detectPlugins(getPluginsFolder());
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        scheduler.advance(0);
        return this;
    }

    /** Stands in for the Protocolize plug-in that the plug-ins depend on; the pipeline is installed by the host. */
    public static class ProtocolizePlugin extends Plugin {
        public ProtocolizePlugin() {
            super(ProxyServer.getInstance(), null);
            init(this, "Protocolize", "stand-in");
        }
    }

    /**
     * Gives a plug-in made through Plugin's protected constructor (which sets nothing) its proxy,
     * description and logger, as BungeeCord's class loader does for Plugin().
     */
    public static <P extends Plugin> P init(P plugin, String name, String version) {
        PluginDescription description = new PluginDescription();
        description.setName(name);
        description.setVersion(version);
        try {
            java.lang.reflect.Method init = Plugin.class.getDeclaredMethod("init", ProxyServer.class, PluginDescription.class);
            init.setAccessible(true);
            init.invoke(plugin, ProxyServer.getInstance(), description);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return plugin;
    }

    public static void main(String[] args) throws IOException {
        BungeeHost host = new BungeeHost(new File(args.length > 0 ? args[0] : ".")).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) host.run(line);
        host.run("stop");
        System.exit(0);
    }

    /** Runs one typed line (and the async tasks it starts) and returns what was printed meanwhile. */
    public synchronized String run(String line) {
        synchronized (out) {
            out.setLength(0);
        }
        try {
            type(line.trim());
            scheduler.advance(0);
        } catch (RuntimeException e) {
            say("error: " + e);
            e.printStackTrace(System.out);
        }
        synchronized (out) {
            return out.toString();
        }
    }

    private void type(String line) {
        String[] w = line.split(" ", 3);
        String rest = w.length > 2 ? w[2] : "";
        switch (w[0]) {
            case "" -> {
            }
            case "join" -> {
                String[] a = rest.split(" ");
                String server = a[0].isEmpty() ? "lobby" : a[0].equals("-") ? null : a[0];
                Player p = new Player(w[1], server, a.length > 1 ? Integer.parseInt(a[1]) : 763);
                players.put(w[1].toLowerCase(), p);
                say(p.name + " joins" + (server == null ? "" : " " + server) + " (protocol " + p.protocol + ")");
                pluginManager.callEvent(new PostLoginEvent(p.handle));
                if (server != null) pluginManager.callEvent(new ServerSwitchEvent(p.handle, null));
            }
            case "switch" -> {
                Player p = player(w[1]);
                ServerInfo from = p.server == null ? null : getServerInfo(p.server);
                p.server = rest;
                say(p.name + " switches to " + rest);
                pluginManager.callEvent(new ServerSwitchEvent(p.handle, from));
            }
            case "quit" -> {
                Player p = player(w[1]);
                say(p.name + " quits");
                p.connected = false;
                pluginManager.callEvent(new PlayerDisconnectEvent(p.handle));
                players.remove(p.name.toLowerCase());
            }
            case "perm" -> {
                String[] a = rest.split(" ");
                player(w[1]).permissions.put(a[0], a.length < 2 || Boolean.parseBoolean(a[1]));
            }
            case "chat" -> chat(player(w[1]), rest);
            case "console" -> {
                String command = line.substring("console ".length());
                if (!pluginManager.dispatchCommand(console, command)) say("[console] Command not found: " + command);
            }
            case "tab" -> tab(player(w[1]), rest);
            case "tree" -> {
                RootCommandNode<Object> root = new RootCommandNode<>();
                for (String path : rest.split(",")) {
                    CommandNode<Object> node = root;
                    for (String name : path.trim().split(" +")) {
                        if (name.isEmpty()) continue;
                        if (node.getChild(name) == null) node.addChild(new LiteralCommandNode<>(name, null));
                        node = node.getChild(name);
                    }
                }
                pipeline.send(player(w[1]).uuid, new Commands(root));
            }
            case "brand" -> {
                Player p = player(w[1]);
                ByteBuf buf = Unpooled.buffer();
                DefinedPacket.writeString(rest, buf);
                pipeline.send(p.uuid, new PluginMessage(p.protocol < 393 ? "MC|Brand" : "minecraft:brand", bytes(buf), true));
            }
            case "pluginmessage" -> {
                Player p = player(w[1]);
                byte[] data = Base64.getDecoder().decode(rest.trim());
                PluginMessageEvent event = new PluginMessageEvent(p.handle.getServer(), p.handle, "plhidepro:tab", data);
                if (!pluginManager.callEvent(event).isCancelled()) received(p.handle, new PluginMessage("plhidepro:tab", data, true));
            }
            case "wait" -> scheduler.advance(Long.parseLong(w[1]));
            case "stop" -> {
                List<Plugin> plugins = new ArrayList<>(pluginManager.getPlugins());
                for (int i = plugins.size() - 1; i >= 0; i--) {
                    Plugin plugin = plugins.get(i);
                    say("Disabling " + plugin.getDescription().getName());
                    plugin.onDisable();
                    pluginManager.unregisterListeners(plugin);
                    pluginManager.unregisterCommands(plugin);
                    scheduler.cancel(plugin);
                }
            }
            default -> say("unknown line: " + line);
        }
    }

    private void chat(Player p, String message) {
        say(p.name + " types " + message);
        ChatEvent event = pluginManager.callEvent(new ChatEvent(p.handle, p.handle.getServer(), message));
        if (event.isCancelled()) {
            say("-> cancelled");
            return;
        }
        message = event.getMessage();
        if (event.isCommand() && pluginManager.dispatchCommand(p.handle, message.substring(1))) {
            say("-> proxy runs " + message);
        } else {
            say("-> server " + (event.isCommand() ? "runs " : "gets chat ") + message);
        }
    }

    private void tab(Player p, String line) {
        int bar = line.indexOf(" | ");
        String cursor = bar < 0 ? line : line.substring(0, bar);
        List<String> suggestions = new ArrayList<>();
        if (cursor.startsWith("/")) pluginManager.dispatchCommand(p.handle, cursor.substring(1), suggestions);
        TabCompleteEvent event = pluginManager.callEvent(new TabCompleteEvent(p.handle, p.handle.getServer(), cursor, suggestions));
        if (event.isCancelled()) {
            say(p.name + " gets no completion (cancelled)");
            return;
        }
        if (!event.getSuggestions().isEmpty()) {
            say(p.name + " gets suggestions: " + event.getSuggestions());
            return;
        }
        List<String> offered = new ArrayList<>(bar < 0 ? List.of() : Arrays.asList(line.substring(bar + 3).trim().split(" +")));
        offered.removeIf(String::isEmpty);
        TabCompleteResponseEvent response = pluginManager.callEvent(new TabCompleteResponseEvent(p.handle.getServer(), p.handle, offered));
        say(p.name + (response.isCancelled() ? " gets no completion (cancelled)" : " gets suggestions: " + response.getSuggestions()));
    }

    /** What reaches a player's client. */
    private void received(ProxiedPlayer player, Object packet) {
        if (packet instanceof Commands commands) {
            List<String> paths = new ArrayList<>();
            paths(commands.getRoot(), "", paths);
            say(player.getName() + " gets command tree: " + (paths.isEmpty() ? "(empty)" : String.join(", ", paths)));
        } else if (packet instanceof PluginMessage message && (message.getTag().equals("minecraft:brand") || message.getTag().equals("MC|Brand"))) {
            say(player.getName() + " sees brand: " + ChatColor.stripColor(DefinedPacket.readString(Unpooled.wrappedBuffer(message.getData()))));
        } else if (packet instanceof PluginMessage message) {
            say(player.getName() + " gets plugin message " + message.getTag() + " " + Base64.getEncoder().encodeToString(message.getData()));
        } else {
            say(player.getName() + " gets " + packet);
        }
    }

    private static void paths(CommandNode<?> node, String prefix, List<String> paths) {
        for (CommandNode<?> child : node.getChildren()) {
            String path = prefix + child.getName();
            if (child.getChildren().isEmpty()) paths.add(path);
            else paths(child, path + " ", paths);
        }
    }

    private Player player(String name) {
        Player p = players.get(name.toLowerCase());
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    public void say(String line) {
        synchronized (out) {
            out.append(line).append('\n');
        }
        System.out.println(line);
    }

    private static byte[] bytes(ByteBuf buf) {
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return data;
    }

    /** The text of sendMessage's arguments (a String, or components), without colour codes. */
    private static String text(Object[] args) {
        StringBuilder s = new StringBuilder();
        for (Object a : args) {
            if (a instanceof String str) s.append(str);
            else if (a instanceof BaseComponent c) s.append(c.toLegacyText());
            else if (a instanceof BaseComponent[] cs) for (BaseComponent c : cs) s.append(c.toLegacyText());
        }
        return ChatColor.stripColor(s.toString());
    }

    private Server connection(ServerInfo info) {
        return fake(Server.class, m -> m.equals("getInfo") ? info : null, (m, a) -> {
            if (m.equals("sendData")) info.sendData((String) a[0], (byte[]) a[1]);
            return null;
        });
    }

    static <T> T fake(Class<T> type, Function<String, Object> answers) {
        return fake(type, answers, (m, a) -> null);
    }

    /** An interface object answering getters by name (answers) and calls with arguments (calls). */
    static <T> T fake(Class<T> type, Function<String, Object> answers, java.util.function.BiFunction<String, Object[], Object> calls) {
        return type.cast(Proxy.newProxyInstance(BungeeHost.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String m = method.getName();
            Object r = switch (m) {
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                default -> args == null || args.length == 0 ? answers.apply(m) : calls.apply(m, args);
            };
            if (r == null && method.getReturnType().isPrimitive()) {
                Class<?> t = method.getReturnType();
                return t == boolean.class ? false : t == void.class ? null : t == long.class ? 0L : t == int.class ? 0 : t == float.class ? 0f : t == double.class ? 0d : t == short.class ? (short) 0 : t == byte.class ? (byte) 0 : '\0';
            }
            return r;
        }));
    }

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        return name.equals("no_permission") ? "You do not have permission to execute this command!" : name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values().stream().map(p -> p.handle).collect(Collectors.toList());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        Player p = players.get(name.toLowerCase());
        return p == null ? null : p.handle;
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.uuid.equals(uuid)).map(p -> p.handle).findFirst().orElse(null);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public synchronized ServerInfo getServerInfo(String name) {
        return servers.computeIfAbsent(name, n -> fake(ServerInfo.class, m -> m.equals("getName") ? n : null, (m, a) -> {
            if (m.equals("sendData")) say("server " + n + " gets plugin message " + a[0] + " " + Base64.getEncoder().encodeToString((byte[]) a[1]));
            return m.equals("sendData") ? true : null;
        }));
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        return null;
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        return null;
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
    }

    @Override
    public void stop() {
        run("stop");
    }

    @Override
    public void stop(String reason) {
        run("stop");
    }

    @Override
    public void registerChannel(String channel) {
        channels.add(channel);
    }

    @Override
    public void unregisterChannel(String channel) {
        channels.remove(channel);
    }

    @Override
    public Collection<String> getChannels() {
        return channels;
    }

    @Override
    public String getGameVersion() {
        return "1.20.1";
    }

    @Override
    public int getProtocolVersion() {
        return 763;
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        return getServerInfo(name);
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        return getServerInfo(name);
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        File plugins = new File(folder, "plugins");
        plugins.mkdirs();
        return plugins;
    }

    @Override
    public HostScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public void broadcast(String message) {
        players.values().forEach(p -> p.handle.sendMessage(message));
    }

    @Override
    public void broadcast(BaseComponent... message) {
        players.values().forEach(p -> p.handle.sendMessage(message));
    }

    @Override
    public void broadcast(BaseComponent message) {
        players.values().forEach(p -> p.handle.sendMessage(message));
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return List.of();
    }

    @Override
    public ProxyConfig getConfig() {
        return fake(ProxyConfig.class, m -> null);
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        return getPlayers().stream().filter(p -> p.getName().toLowerCase().startsWith(partialName.toLowerCase())).collect(Collectors.toList());
    }

    @Override
    public Title createTitle() {
        return null;
    }
}
