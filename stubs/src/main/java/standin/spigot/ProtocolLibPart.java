// ProtocolLib's plug-in part on the real ProtocolLib: the plug-in, its ProtocolManager, packets to and from the listeners.
package standin.spigot;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolConfig;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.async.AsyncFilterManager;
import com.comphenix.protocol.error.BasicErrorReporter;
import com.comphenix.protocol.error.ErrorReporter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.injector.packet.PacketRegistry;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.scheduler.DefaultScheduler;
import com.comphenix.protocol.scheduler.ProtocolScheduler;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.CommandNode;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import net.minecraft.network.protocol.game.PacketPlayInTabComplete;
import net.minecraft.network.protocol.game.PacketPlayOutCommands;
import net.minecraft.network.protocol.game.PacketPlayOutTabComplete;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Builds a ProtocolManager as a dynamic proxy, hands it to ProtocolLibrary's private init, and
 * seeds PacketRegistry with three packet classes so containers resolve their types. Unlike
 * ProtocolLib, a manager method that invoke does not handle does nothing and returns false for
 * boolean, 0 for int and otherwise null. Listeners run in the order they were added, not sorted by
 * listening priority.
 */
final class ProtocolLibPart implements InvocationHandler {
    final JavaPlugin plugin;
    private final SpigotHost host;
    private final ProtocolManager manager;
    private final AsyncFilterManager async;
    private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();
    private final Semaphore treesDelivered = new Semaphore(0);

    /** The plug-in named ProtocolLib (version from -Dstandin.protocollib.version, default 5.3.0). */
    static final class ProtocolLibPlugin extends JavaPlugin {
        ProtocolLibPlugin(JavaPluginLoader loader, File dataFolder) {
            super(loader, new PluginDescriptionFile("ProtocolLib", System.getProperty("standin.protocollib.version", "5.3.0"),
                    "com.comphenix.protocol.ProtocolLib"), dataFolder, null);
        }
    }

    ProtocolLibPart(SpigotHost host, JavaPluginLoader loader, File dataFolder) throws ReflectiveOperationException {
        this.host = host;
        this.plugin = new ProtocolLibPlugin(loader, dataFolder);
        this.manager = (ProtocolManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ProtocolManager.class}, this);
        ProtocolScheduler scheduler = new DefaultScheduler(plugin);
        ErrorReporter reporter = new BasicErrorReporter();
        async = new AsyncFilterManager(reporter, scheduler);
        async.setManager(manager);
        Method init = ProtocolLibrary.class.getDeclaredMethod("init", Plugin.class, ProtocolConfig.class, ProtocolManager.class, ProtocolScheduler.class, ErrorReporter.class);
        init.setAccessible(true);
        init.invoke(null, plugin, null, manager, scheduler, reporter);

        // Seeds ProtocolLib's packet registry with the stand-in packets.
        Class<?> registerClass = Class.forName(PacketRegistry.class.getName() + "$Register");
        Constructor<?> constructor = registerClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object register = constructor.newInstance();
        Method registerPacket = registerClass.getDeclaredMethod("registerPacket", PacketType.class, Class.class, PacketType.Sender.class);
        registerPacket.setAccessible(true);
        registerPacket.invoke(register, PacketType.Play.Server.COMMANDS, PacketPlayOutCommands.class, PacketType.Sender.SERVER);
        registerPacket.invoke(register, PacketType.Play.Server.TAB_COMPLETE, host.legacy
                ? net.minecraft.server.v1_12_R1.PacketPlayOutTabComplete.class : PacketPlayOutTabComplete.class, PacketType.Sender.SERVER);
        registerPacket.invoke(register, PacketType.Play.Client.TAB_COMPLETE, host.legacy
                ? net.minecraft.server.v1_12_R1.PacketPlayInTabComplete.class : PacketPlayInTabComplete.class, PacketType.Sender.CLIENT);
        set("REGISTER", register);
        set("INITIALIZED", true);
    }

    private static void set(String name, Object value) throws ReflectiveOperationException {
        Field field = PacketRegistry.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "addPacketListener" -> listeners.add((PacketListener) args[0]);
            case "removePacketListener" -> listeners.remove(args[0]);
            case "getAsynchronousManager" -> {
                return async;
            }
            case "sendServerPacket" -> {
                if (args.length == 2 || (boolean) args[args.length - 1]) send((Player) args[0], (PacketContainer) args[1]);
                else deliver((Player) args[0], (PacketContainer) args[1]);
            }
            case "equals" -> {
                return proxy == args[0];
            }
            case "hashCode" -> {
                return System.identityHashCode(proxy);
            }
            case "toString" -> {
                return "ProtocolManager (stand-in)";
            }
            default -> {
                return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? 0 : null;
            }
        }
        return null;
    }

    void unregister(Plugin owner) {
        listeners.removeIf(l -> l.getPlugin().equals(owner));
        async.unregisterAsyncHandlers(owner);
    }

    private static PacketContainer container(PacketType type, Object handle) {
        return new PacketContainer(type, handle, new StructureModifier<>(handle.getClass(), Object.class, false).withTarget(handle));
    }

    /** The server sends a packet: sync listeners, then (as ProtocolLib does) the async ones, then the client. */
    private void send(Player player, PacketContainer packet) {
        PacketEvent event = PacketEvent.fromServer(manager, packet, player);
        if (async.hasAsynchronousListeners(event)) event.setAsyncMarker(async.createAsyncMarker());
        for (PacketListener listener : listeners) {
            if (listener.getSendingWhitelist().getTypes().contains(packet.getType())) listener.onPacketSending(event);
        }
        if (event.isCancelled()) {
            host.print(player.getName() + (packet.getHandle() instanceof PacketPlayOutCommands ? " tree" : " tab") + ": cancelled");
        } else if (event.getAsyncMarker() != null && !event.getAsyncMarker().isAsyncCancelled()) {
            async.enqueueSyncPacket(event, event.getAsyncMarker());
            event.setReadOnly(false);
            event.setCancelled(true);
        } else {
            deliver(player, event.getPacket());
        }
    }

    /** What the client gets. */
    private void deliver(Player player, PacketContainer packet) {
        Object handle = packet.getHandle();
        if (handle instanceof PacketPlayOutCommands commands) {
            List<String> paths = new ArrayList<>();
            paths(commands.a(null), "", paths);
            host.print(player.getName() + " tree: " + (paths.isEmpty() ? "(empty)" : String.join(", ", paths)));
            treesDelivered.release();
        } else if (host.legacy) {
            host.print(player.getName() + " tab: " + String.join(" ", packet.getSpecificModifier(String[].class).read(0)));
        } else {
            Suggestions suggestions = (Suggestions) packet.getModifier().read(1);
            host.print(player.getName() + " tab: " + suggestions.getList().stream().map(Suggestion::getText).collect(Collectors.joining(" ")));
        }
    }

    private static void paths(CommandNode<?> node, String prefix, List<String> out) {
        for (CommandNode<?> child : node.getChildren()) {
            if (child.getChildren().isEmpty()) out.add(prefix + child.getName());
            else paths(child, prefix + child.getName() + " ", out);
        }
    }

    /** Sends a COMMANDS packet and waits (up to 3 s) until the async listeners let it through. */
    void sendTree(Player player, PacketPlayOutCommands packet) {
        treesDelivered.drainPermits();
        send(player, container(PacketType.Play.Server.COMMANDS, packet));
        try {
            treesDelivered.tryAcquire(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** The client asks to complete text; the server answers with the given suggestions. */
    void tab(Player player, String text, List<String> offered) {
        Object request = host.legacy ? new net.minecraft.server.v1_12_R1.PacketPlayInTabComplete(text) : new PacketPlayInTabComplete(1, text);
        PacketEvent event = PacketEvent.fromClient(manager, container(PacketType.Play.Client.TAB_COMPLETE, request), player);
        // Only the sync receiving listeners see the client's request here. Asynchronous receiving
        // listeners, which ProtocolLib would also run, are never called for client packets.
        for (PacketListener listener : listeners) {
            if (listener.getReceivingWhitelist().getTypes().contains(PacketType.Play.Client.TAB_COMPLETE)) listener.onPacketReceiving(event);
        }
        if (event.isCancelled()) {
            host.print(player.getName() + " tab: request cancelled");
            return;
        }
        StringRange range = new StringRange(text.lastIndexOf(' ') + 1, text.length());
        Object response = host.legacy ? new net.minecraft.server.v1_12_R1.PacketPlayOutTabComplete(offered.toArray(new String[0]))
                : new PacketPlayOutTabComplete(1, new Suggestions(range, new ArrayList<>(offered.stream().map(s -> new Suggestion(range, s)).toList())));
        send(player, container(PacketType.Play.Server.TAB_COMPLETE, response));
    }
}
