// The stand-in server's PluginManager: plug-ins from <folder>/plugins by plugin.yml, their commands and event handlers.
package standin.spigot;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Keeps loaded plug-ins by name, registers their plugin.yml commands, and sends events to
 * annotated handler methods kept in one list sorted by priority. Unlike Bukkit, load orders jars
 * only by depend and ignores softdepend and loadbefore. A second plug-in whose name is already
 * taken replaces the first, where Bukkit refuses it.
 */
final class Plugins implements PluginManager {
    private final SpigotHost host;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
    }

    Plugins(SpigotHost host) { this.host = host; }

    void add(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        PluginCommandYamlParser.parse(plugin).forEach(c -> host.server.getCommandMap().register(plugin.getName(), c));
    }

    /** Like Bukkit, loads a plug-in after those it depends on: passes repeat while one more loads. */
    void load(File folder, JavaPluginLoader loader) {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars);
        Map<File, List<String>> waiting = new LinkedHashMap<>();
        for (File jar : jars) {
            try {
                waiting.put(jar, loader.getPluginDescription(jar).getDepend());
            } catch (Exception e) {
                host.print("Could not load '" + jar.getName() + "': " + e);
            }
        }
        for (int before = -1; before != plugins.size(); ) {
            before = plugins.size();
            for (File jar : List.copyOf(waiting.keySet())) {
                if (!plugins.keySet().containsAll(waiting.get(jar))) continue;
                waiting.remove(jar);
                try {
                    add(loader.loadPlugin(jar));
                } catch (Exception e) {
                    host.print("Could not load '" + jar.getName() + "': " + e);
                    e.printStackTrace(host.out);
                }
            }
        }
        waiting.forEach((jar, depend) -> host.print("Could not load '" + jar.getName() + "': unknown dependency "
                + depend.stream().filter(d -> !plugins.containsKey(d)).toList()));
    }

    void enableAll() {
        for (Plugin plugin : plugins.values()) {
            host.print("[Server] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.getPluginLoader().enablePlugin(plugin);
            } catch (Throwable t) {
                host.print("Error occurred while enabling " + plugin.getName() + ": " + t);
                t.printStackTrace(host.out);
            }
            if (!plugin.isEnabled()) host.print("[Server] " + plugin.getName() + " is disabled");
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        try {
            plugin.getPluginLoader().disablePlugin(plugin);
        } catch (Throwable t) {
            host.print("Error occurred while disabling " + plugin.getName() + ": " + t);
            t.printStackTrace(host.out);
        }
        host.scheduler.cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin.equals(plugin));
        host.protocol.unregister(plugin);
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }
    @Override public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned, so handlers inherited
        // from a superclass are missed, unlike Bukkit, which also scans public inherited methods.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, info));
        }
        List<Handler> sorted = new ArrayList<>(handlers);
        sorted.sort(Comparator.comparing(h -> h.info.priority()));
        handlers.clear();
        handlers.addAll(sorted);
    }

    @Override
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.plugin.isEnabled() || !h.method.getParameterTypes()[0].isInstance(event)) continue;
            if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                host.print("Could not pass event " + event.getEventName() + " to " + h.plugin.getName() + ": " + e.getCause());
                e.getCause().printStackTrace(host.out);
            } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        }
    }
}
