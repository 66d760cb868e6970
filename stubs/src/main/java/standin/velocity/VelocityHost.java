// Stand-in for a Velocity proxy: loads the plug-ins in <folder>/plugins (velocity-plugin.json, their
// @Inject constructor), dispatches @Subscribe methods, runs commands and the scheduler, and plays
// the typed lines of README.md, sending the players' packets through the Protocolize pipeline.
package standin.velocity;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.PlayerAvailableCommandsEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.proxy.protocol.packet.PluginMessagePacket;
import com.velocitypowered.proxy.protocol.packet.TabCompleteRequestPacket;
import com.velocitypowered.proxy.protocol.packet.TabCompleteResponsePacket;
import com.velocitypowered.proxy.protocol.packet.chat.keyed.KeyedPlayerCommandPacket;
import com.velocitypowered.proxy.protocol.packet.chat.legacy.LegacyChatPacket;
import com.velocitypowered.proxy.protocol.packet.chat.session.SessionPlayerCommandPacket;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.JdkLoggerFactory;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.jar.JarFile;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;
import org.yaml.snakeyaml.Yaml;
import standin.PluginJarLoader;
import standin.luckperms.LuckPermsStandIn;
import standin.protocolize.PacketPipeline;

public class VelocityHost implements ProxyServer, EventManager, CommandManager, Scheduler, ChannelRegistrar, PluginManager {
    private final File folder;
    private final StringBuilder out = new StringBuilder();
    private final Map<String, Container> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<PluginJarLoader> jarLoaders = new ArrayList<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final Map<String, VPlayer> players = new LinkedHashMap<>();
    private final Map<String, Map<String, Boolean>> permissions = new LinkedHashMap<>();
    private final PriorityQueue<Task> tasks = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
    private final PacketPipeline pipeline;
    private final CommandSource console = new CommandSource() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            say("[console] " + text(message));
        }
    };
    private long now;
    private int taskIds;

    private record Handler(Object listener, Method method, int order) {
    }

    private record Invocation(CommandSource source, String alias, String[] arguments) implements SimpleCommand.Invocation {
    }

    /** A loaded plug-in: its description (from velocity-plugin.json) and instance. */
    private static class Container implements PluginContainer, PluginDescription {
        final Map<String, Object> json;
        final ClassLoader loader;
        Object instance;

        Container(Map<String, Object> json, ClassLoader loader) {
            this.json = json;
            this.loader = loader;
        }

        @Override
        public PluginDescription getDescription() {
            return this;
        }

        @Override
        public Optional<?> getInstance() {
            return Optional.ofNullable(instance);
        }

        @Override
        public String getId() {
            return (String) json.get("id");
        }

        @Override
        public Optional<String> getName() {
            return Optional.ofNullable((String) json.get("name"));
        }

        @Override
        public Optional<String> getVersion() {
            return Optional.ofNullable((String) json.get("version"));
        }

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> dependencies() {
            return (List<Map<String, Object>>) json.getOrDefault("dependencies", List.of());
        }
    }

    private class Task implements ScheduledTask, TaskBuilder {
        final int id = ++taskIds;
        final Runnable runnable;
        long due;
        boolean cancelled;

        Task(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public ScheduledTask schedule() {
            synchronized (tasks) {
                due = now;
                tasks.add(this);
            }
            return this;
        }

        @Override
        public void cancel() {
            // Cancelling only sets a flag: the task stays queued until advance reaches it, and
            // advance then skips it.
            cancelled = true;
        }
    }

    /** A connected player as the plug-ins see it. */
    private class VPlayer implements Player {
        final String name;
        final UUID uuid;
        final int protocol;
        final Map<String, Boolean> permissions;
        Conn server;

        VPlayer(String name, int protocol) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.protocol = protocol;
            this.permissions = VelocityHost.this.permissions.computeIfAbsent(name.toLowerCase(), k -> new LinkedHashMap<>());
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.ofNullable(server);
        }

        @Override
        public ProtocolVersion getProtocolVersion() {
            return ProtocolVersion.getProtocolVersion(protocol);
        }

        @Override
        public boolean hasPermission(String permission) {
            if (LuckPermsStandIn.get() != null) return LuckPermsStandIn.get().has(uuid, permission, server == null ? null : server.info.getName()).asBoolean();
            return permissions.getOrDefault(permission, false);
        }

        @Override
        public void sendMessage(Component message) {
            say(name + " sees: " + text(message));
        }

        @Override
        public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
            // Unlike Velocity, nothing is sent to a client: the message goes to received, which
            // prints it, and the call always reports success.
            received(this, new PluginMessagePacket(identifier.getId(), Unpooled.wrappedBuffer(data)));
            return true;
        }
    }

    /** A player's connection to a backend server (also standing for the server itself). */
    private class Conn implements ServerConnection, RegisteredServer {
        final VPlayer player;
        final ServerInfo info;

        Conn(VPlayer player, String server) {
            this.player = player;
            this.info = new ServerInfo(server);
        }

        /**
         * Each connect makes a new Conn, so unlike Velocity, which shares one RegisteredServer per
         * backend, two players on the same server name get different server objects. These objects
         * are compared by identity.
         */
        @Override
        public RegisteredServer getServer() {
            return this;
        }

        @Override
        public ServerInfo getServerInfo() {
            return info;
        }

        @Override
        public Player getPlayer() {
            return player;
        }

        @Override
        public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
            // Prints the message instead of forwarding it to a backend server.
            say("server " + info.getName() + " gets plugin message " + identifier.getId() + " " + Base64.getEncoder().encodeToString(data));
            return true;
        }
    }

    public VelocityHost(File folder) throws IOException {
        this.folder = folder;
        Path bStats = folder.toPath().resolve("plugins/bStats/config.yml");
        if (!Files.exists(bStats)) {
            Files.createDirectories(bStats.getParent());
            Files.writeString(bStats, "enabled: false\n");
        }
        InternalLoggerFactory.setDefaultFactory(JdkLoggerFactory.INSTANCE);
        plugins.put("protocolize", new Container(Map.of("id", "protocolize", "name", "Protocolize", "version", "stand-in"), null));
        if (Boolean.getBoolean("standin.luckperms")) {
            LuckPermsStandIn.start();
            plugins.put("luckperms", new Container(Map.of("id", "luckperms", "name", "LuckPerms", "version", "stand-in"), null));
        }
        pipeline = new PacketPipeline(uuid -> getPlayer((UUID) uuid).orElse(null), (player, packet) -> received((VPlayer) player, packet)).install();
    }

    /**
     * Loads the plug-ins of the jars in <folder>/plugins, and those described by the
     * velocity-plugin.json of each given class loader, builds them in dependency order and
     * initializes them.
     */
    public VelocityHost start(ClassLoader... classpath) throws IOException {
        List<Container> found = new ArrayList<>();
        for (ClassLoader loader : classpath) {
            try (InputStream in = loader.getResourceAsStream("velocity-plugin.json")) {
                found.add(new Container(new Yaml().load(in), loader));
            }
        }
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try (JarFile file = new JarFile(jar)) {
                if (file.getEntry("velocity-plugin.json") == null) continue;
                try (InputStream in = file.getInputStream(file.getEntry("velocity-plugin.json"))) {
                    found.add(new Container(new Yaml().load(in), new PluginJarLoader(jar, getClass().getClassLoader(), jarLoaders)));
                }
            }
        }
        boolean progress = true;
        while (progress) {
            progress = false;
            for (Container c : new ArrayList<>(found)) {
                boolean ready = true;
                for (Map<String, Object> dependency : c.dependencies()) {
                    String id = (String) dependency.get("id");
                    boolean waiting = found.stream().anyMatch(o -> o.getId().equals(id));
                    if (!plugins.containsKey(id) && (waiting || !Boolean.TRUE.equals(dependency.get("optional")))) ready = false;
                }
                if (ready) {
                    found.remove(c);
                    construct(c);
                    progress = true;
                }
            }
        }
        found.forEach(c -> say("[ERROR] Can't load plugin " + c.getId() + ": missing dependencies " + c.dependencies()));
        fire(new ProxyInitializeEvent());
        advance(0);
        return this;
    }

    private void construct(Container c) {
        try {
            Class<?> main = Class.forName((String) c.json.get("main"), true, c.loader);
            Constructor<?> constructor = Arrays.stream(main.getConstructors())
                    .filter(k -> Arrays.stream(k.getAnnotations()).anyMatch(a -> a.annotationType().getSimpleName().equals("Inject")))
                    .findFirst().orElse(main.getConstructors()[0]);
            // Only ProxyServer, Logger, a Path marked @DataDirectory and the plug-in's own
            // container or description are filled in. Velocity's injector also supplies its
            // managers, but any other parameter type throws here, and the plug-in is then dropped
            // from the loaded set.
            Object[] args = new Object[constructor.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Parameter p = constructor.getParameters()[i];
                Class<?> type = p.getType();
                if (type == ProxyServer.class) args[i] = this;
                else if (type == Logger.class) args[i] = logger(c.getId());
                else if (type == Path.class && p.isAnnotationPresent(DataDirectory.class)) args[i] = folder.toPath().resolve("plugins").resolve(c.getId());
                else if (type == PluginContainer.class || type == PluginDescription.class) args[i] = c;
                else throw new IllegalArgumentException("cannot inject " + type);
            }
            plugins.put(c.getId(), c);
            c.instance = constructor.newInstance(args);
            register(c.instance, c.instance);
            say("[INFO] Loaded plugin " + c.getId() + " " + c.getVersion().orElse(""));
        } catch (ReflectiveOperationException | RuntimeException e) {
            plugins.remove(c.getId());
            say("[ERROR] Can't create plugin " + c.getId() + ": " + e);
            e.printStackTrace(System.out);
        }
    }

    private Logger logger(String id) {
        // Unlike a configured SLF4J logger, only info, warn and error calls with a String first
        // argument are printed. Debug and trace calls are dropped and report themselves disabled,
        // and every other method returns null, apart from getName.
        return (Logger) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Logger.class}, (proxy, method, a) -> {
            String m = method.getName();
            if (m.startsWith("is")) return m.matches("is(Info|Warn|Error)Enabled");
            if (m.matches("info|warn|error") && a.length > 0 && a[0] instanceof String message) {
                Object[] rest = Arrays.copyOfRange(a, 1, a.length);
                say("[" + m.toUpperCase() + "] [" + id + "] " + (rest.length == 0 ? message : MessageFormatter.arrayFormat(message, rest).getMessage()));
            }
            return m.equals("getName") ? id : null;
        });
    }

    public static void main(String[] args) throws IOException {
        VelocityHost host = new VelocityHost(new File(args.length > 0 ? args[0] : ".")).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) host.run(line);
        host.run("stop");
        System.exit(0);
    }

    /** Runs one typed line (and the tasks it schedules without delay); returns what was printed since the last line. */
    public synchronized String run(String line) {
        try {
            type(line.trim());
            advance(0);
        } catch (RuntimeException e) {
            say("error: " + e);
            e.printStackTrace(System.out);
        }
        synchronized (out) {
            String printed = out.toString();
            out.setLength(0);
            return printed;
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
                VPlayer p = new VPlayer(w[1], a.length > 1 ? Integer.parseInt(a[1]) : 763);
                String server = a[0].isEmpty() ? "lobby" : a[0];
                players.put(p.name.toLowerCase(), p);
                if (LuckPermsStandIn.get() != null) LuckPermsStandIn.get().load(p.uuid, p.name);
                say(p.name + " joins " + server + " (protocol " + p.protocol + ")");
                connect(p, server);
            }
            case "switch" -> {
                say(w[1] + " switches to " + rest);
                connect(player(w[1]), rest);
            }
            case "quit" -> {
                VPlayer p = player(w[1]);
                say(p.name + " quits");
                fire(new DisconnectEvent(p, DisconnectEvent.LoginStatus.SUCCESSFUL_LOGIN));
                players.remove(p.name.toLowerCase());
            }
            case "perm" -> {
                String[] a = rest.split(" ");
                permissions.computeIfAbsent(w[1].toLowerCase(), k -> new LinkedHashMap<>()).put(a[0], a.length < 2 || Boolean.parseBoolean(a[1]));
            }
            case "lp" -> LuckPermsStandIn.line(line.substring(2), this::say);
            case "chat" -> chat(player(w[1]), rest);
            case "console" -> {
                String command = line.substring("console ".length());
                if (!dispatch(console, command)) say("[console] Unknown command: " + command);
            }
            case "tab" -> tab(player(w[1]), rest);
            case "tree" -> {
                VPlayer p = player(w[1]);
                RootCommandNode<Object> root = new RootCommandNode<>();
                for (String path : rest.split(",")) {
                    CommandNode<Object> node = root;
                    for (String name : path.trim().split(" +")) {
                        if (name.isEmpty()) continue;
                        if (node.getChild(name) == null) node.addChild(new LiteralCommandNode<>(name, null));
                        node = node.getChild(name);
                    }
                }
                commands.forEach((alias, command) -> {
                    if (allowed(p, alias, command)) root.addChild(new LiteralCommandNode<>(alias, null));
                });
                fire(new PlayerAvailableCommandsEvent(p, root));
                List<String> paths = new ArrayList<>();
                paths(root, "", paths);
                say(p.name + " gets command tree: " + (paths.isEmpty() ? "(empty)" : String.join(", ", paths)));
            }
            case "brand" -> {
                VPlayer p = player(w[1]);
                byte[] text = rest.getBytes(StandardCharsets.UTF_8);
                ByteBuf buf = Unpooled.buffer();
                for (int n = text.length; ; n >>>= 7) {
                    buf.writeByte(n > 0x7F ? (n & 0x7F) | 0x80 : n);
                    if (n <= 0x7F) break;
                }
                pipeline.send(p.uuid, new PluginMessagePacket(p.protocol < 393 ? "MC|Brand" : "minecraft:brand", buf.writeBytes(text)));
            }
            case "pluginmessage" -> {
                VPlayer p = player(w[1]);
                byte[] data = Base64.getDecoder().decode(rest.trim());
                PluginMessageEvent event = new PluginMessageEvent(MinecraftChannelIdentifier.from("plhidepro:tab"), data);
                if (fire(event).join().getResult().isAllowed()) p.sendPluginMessage(event.getIdentifier(), data);
            }
            case "wait" -> advance(Long.parseLong(w[1]));
            case "stop" -> fire(new ProxyShutdownEvent());
            default -> say("unknown line: " + line);
        }
    }

    private void connect(VPlayer p, String server) {
        Conn conn = new Conn(p, server);
        // As on Velocity, the player's current server changes after ServerConnectedEvent.
        fire(new ServerConnectedEvent(p, conn));
        p.server = conn;
    }

    private void chat(VPlayer p, String message) {
        boolean command = message.startsWith("/");
        Object packet;
        if (p.protocol < 759) {
            packet = new LegacyChatPacket(message, (byte) 0, p.uuid);
        } else if (!command) {
            packet = message;
        } else if (p.protocol < 761) {
            packet = new KeyedPlayerCommandPacket(message.substring(1), List.of(), Instant.now());
        } else {
            packet = new SessionPlayerCommandPacket();
            try {
                Field field = SessionPlayerCommandPacket.class.getDeclaredField("command");
                field.setAccessible(true);
                field.set(packet, message.substring(1));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        packet = pipeline.fromClient(p.uuid, packet);
        if (packet == null) {
            say(p.name + ": " + message + " -> cancelled");
            return;
        }
        if (packet instanceof LegacyChatPacket legacy) message = legacy.getMessage();
        if (packet instanceof KeyedPlayerCommandPacket keyed) message = "/" + keyed.getCommand();
        if (packet instanceof SessionPlayerCommandPacket session) message = "/" + session.getCommand();
        if (command && dispatch(p, message.substring(1))) say(p.name + ": " + message + " -> proxy ran it");
        else say(p.name + ": " + message + " -> server " + (command ? "runs " : "gets chat ") + message);
    }

    private void tab(VPlayer p, String line) {
        int bar = line.indexOf(" |");
        String cursor = bar < 0 ? line : line.substring(0, bar);
        TabCompleteRequestPacket request = new TabCompleteRequestPacket();
        request.setCommand(cursor);
        if (pipeline.fromClient(p.uuid, request) == null) {
            say(p.name + " gets no completion (cancelled)");
            return;
        }
        TabCompleteResponsePacket response = new TabCompleteResponsePacket();
        String[] split = cursor.startsWith("/") ? cursor.substring(1).split(" ", 2) : new String[0];
        Command command = split.length == 2 ? commands.get(split[0].toLowerCase()) : null;
        List<String> offers;
        if (command instanceof SimpleCommand simple && allowed(p, split[0], command)) {
            offers = simple.suggest(new Invocation(p, split[0], split[1].split(" ", -1)));
        } else {
            offers = bar < 0 ? List.of() : Arrays.asList(line.substring(bar + 2).trim().split(" +"));
        }
        offers.stream().filter(s -> !s.isEmpty()).forEach(s -> response.getOffers().add(new TabCompleteResponsePacket.Offer(s)));
        pipeline.send(p.uuid, response);
    }

    private boolean allowed(CommandSource source, String alias, Command command) {
        return !(command instanceof SimpleCommand simple) || simple.hasPermission(new Invocation(source, alias, new String[0]));
    }

    /** Runs a proxy command; false when there is none the source may use. */
    private boolean dispatch(CommandSource source, String line) {
        String[] split = line.split(" ", 2);
        Command command = commands.get(split[0].toLowerCase());
        String[] args = split.length < 2 || split[1].isEmpty() ? new String[0] : split[1].split(" ", -1);
        if (!(command instanceof SimpleCommand simple)) return false;
        Invocation invocation = new Invocation(source, split[0], args);
        if (!simple.hasPermission(invocation)) return false;
        simple.execute(invocation);
        return true;
    }

    /** What reaches a player's client. */
    private void received(VPlayer p, Object packet) {
        if (packet instanceof PluginMessagePacket message && message.getChannel().matches("minecraft:brand|MC\\|Brand")) {
            ByteBuf buf = message.content().duplicate();
            int length = 0;
            for (int shift = 0; ; shift += 7) {
                byte b = buf.readByte();
                length |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) break;
            }
            say(p.name + " sees brand: " + strip(buf.readCharSequence(length, StandardCharsets.UTF_8).toString()));
        } else if (packet instanceof PluginMessagePacket message) {
            byte[] data = new byte[message.content().readableBytes()];
            message.content().getBytes(message.content().readerIndex(), data);
            say(p.name + " gets plugin message " + message.getChannel() + " " + Base64.getEncoder().encodeToString(data));
        } else if (packet instanceof TabCompleteResponsePacket response) {
            say(p.name + " gets suggestions: " + response.getOffers().stream().map(TabCompleteResponsePacket.Offer::getText).toList());
        } else {
            say(p.name + " gets " + packet);
        }
    }

    private static void paths(CommandNode<?> node, String prefix, List<String> paths) {
        for (CommandNode<?> child : node.getChildren()) {
            String path = prefix + child.getName();
            if (child.getChildren().isEmpty()) paths.add(path);
            else paths(child, path + " ", paths);
        }
    }

    private VPlayer player(String name) {
        VPlayer p = players.get(name.toLowerCase());
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    /** Runs every task due up to now + ms, in due order, then sets the clock there. */
    public void advance(long ms) {
        long until = now + ms;
        while (true) {
            Task task;
            synchronized (tasks) {
                task = tasks.peek();
                if (task == null || task.due > until) break;
                tasks.poll();
                now = Math.max(now, task.due);
            }
            if (task.cancelled) continue;
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                say("[ERROR] task failed: " + e);
                e.printStackTrace(System.out);
            }
        }
        now = until;
    }

    public void say(String line) {
        synchronized (out) {
            out.append(line).append('\n');
        }
        System.out.println(line);
    }

    /** The text a player reads: the components' own text, so a colour code left in it shows as typed. */
    private static String text(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.content() : "");
        component.children().forEach(child -> text.append(text(child)));
        return text.toString();
    }

    private static String strip(String text) {
        return text.replaceAll("(?i)§[0-9a-fk-orx]", "");
    }

    // ProxyServer

    @Override
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(username.toLowerCase()));
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.uuid.equals(uuid)).map(Player.class::cast).findFirst();
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public EventManager getEventManager() {
        return this;
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return this;
    }

    // EventManager: handlers run on the calling thread, by PostOrder, then in registration order

    @Override
    public void register(Object plugin, Object listener) {
        // Unlike Velocity, which ties listeners to their plug-in, the plugin argument is ignored;
        // only public methods with exactly one parameter are picked up.
        for (Method method : listener.getClass().getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null && method.getParameterCount() == 1) handlers.add(new Handler(listener, method, subscribe.order().ordinal()));
        }
        handlers.sort(Comparator.comparingInt(Handler::order));
    }

    @Override
    public <E> CompletableFuture<E> fire(E event) {
        // Unlike Velocity, which posts events asynchronously, every handler has run before fire
        // returns, so the returned future is already complete. A handler that throws is printed,
        // and the handlers after it still run.
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (ReflectiveOperationException e) {
                say("[ERROR] Couldn't pass " + event.getClass().getSimpleName() + " to " + handler.listener.getClass().getName() + ": " + (e.getCause() == null ? e : e.getCause()));
                (e.getCause() == null ? e : e.getCause()).printStackTrace(System.out);
            }
        }
        return CompletableFuture.completedFuture(event);
    }

    // CommandManager

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        // The meta holds only this one alias, lower-cased.
        List<String> aliases = List.of(alias.toLowerCase());
        Object[] plugin = new Object[1];
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder plugin(Object owner) {
                plugin[0] = owner;
                return this;
            }

            @Override
            public CommandMeta build() {
                return new CommandMeta() {
                    @Override
                    public Collection<String> getAliases() {
                        return aliases;
                    }

                    @Override
                    public Object getPlugin() {
                        return plugin[0];
                    }
                };
            }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        meta.getAliases().forEach(alias -> commands.put(alias, command));
    }

    // Scheduler

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        return new Task(runnable);
    }

    // ChannelRegistrar

    @Override
    public void register(ChannelIdentifier... identifiers) {
        // Only prints each identifier; nothing is recorded.
        Arrays.stream(identifiers).forEach(id -> say("[INFO] Registered channel " + id.getId()));
    }

    // PluginManager

    @Override
    public Optional<PluginContainer> fromInstance(Object instance) {
        return plugins.values().stream().filter(c -> c.instance == instance).map(PluginContainer.class::cast).findFirst();
    }

    @Override
    public boolean isLoaded(String id) {
        return plugins.containsKey(id);
    }
}
