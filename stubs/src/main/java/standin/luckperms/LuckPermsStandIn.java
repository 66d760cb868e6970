// Stands in for the LuckPerms plug-in: the real API (net.luckperms:api) served from per-player permissions.
package standin.luckperms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.cacheddata.Result;
import net.luckperms.api.context.Context;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.context.ContextSet;
import net.luckperms.api.context.ContextSetFactory;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.LuckPermsEvent;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.query.QueryMode;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.util.Tristate;

/**
 * The host-facing part: {@link #start()} registers the stand-in so {@code LuckPermsProvider.get()}
 * answers; {@link #load}, {@link #set}, {@link #has}, {@link #line} serve the host. A permission set with a server
 * applies only where the query's {@code world} context is that server (any case); one set with none
 * applies everywhere (a server-specific value wins).
 */
public final class LuckPermsStandIn {
    private static final Object NONE = new Object();
    private static volatile LuckPermsStandIn instance;

    private final Map<UUID, User> users = new ConcurrentHashMap<>();
    /** uuid -> (server or "" for all) -> node -> value */
    private final Map<UUID, Map<String, Map<String, Boolean>>> perms = new ConcurrentHashMap<>();
    private final List<Object[]> subscriptions = new ArrayList<>();
    private final LuckPerms api;

    private LuckPermsStandIn() {
        ContextSetFactory contexts = proxy(ContextSetFactory.class, "ContextSetFactory",
                (m, a) -> m.equals("immutableBuilder") ? contextBuilder() : NONE);
        ContextManager contextManager = proxy(ContextManager.class, "ContextManager", (m, a) -> switch (m) {
            case "getContextSetFactory" -> contexts;
            case "queryOptionsBuilder" -> queryOptionsBuilder((QueryMode) a[0]);
            default -> NONE;
        });
        UserManager userManager = proxy(UserManager.class, "UserManager", (m, a) -> switch (m) {
            case "getUser" -> a[0] instanceof UUID id ? users.get(id) : users.values().stream()
                    .filter(u -> u.getUsername().equalsIgnoreCase((String) a[0])).findFirst().orElse(null);
            case "isLoaded" -> users.containsKey((UUID) a[0]);
            case "getLoadedUsers" -> new HashSet<>(users.values());
            default -> NONE;
        });
        EventBus eventBus = proxy(EventBus.class, "EventBus", (m, a) -> {
            if (!m.equals("subscribe")) {
                return NONE;
            }
            Object[] sub = a.length == 3 ? new Object[]{a[1], a[2]} : new Object[]{a[0], a[1]};
            synchronized (subscriptions) {
                subscriptions.add(sub);
            }
            return proxy(EventSubscription.class, "EventSubscription", (n, b) -> switch (n) {
                case "getEventClass" -> sub[0];
                case "getHandler" -> sub[1];
                case "isActive" -> subscriptions.contains(sub);
                case "close" -> {
                    synchronized (subscriptions) {
                        subscriptions.remove(sub);
                    }
                    yield null;
                }
                default -> NONE;
            });
        });
        this.api = proxy(LuckPerms.class, "LuckPerms", (m, a) -> switch (m) {
            case "getContextManager" -> contextManager;
            case "getUserManager" -> userManager;
            case "getEventBus" -> eventBus;
            // This is a fixed server name; the real plug-in reports the server name from its
            // configuration.
            case "getServerName" -> "standin";
            default -> NONE;
        });
    }

    /** Creates the stand-in (once) and registers it with {@code LuckPermsProvider}. */
    public static synchronized LuckPermsStandIn start() {
        if (instance == null) {
            LuckPermsStandIn created = new LuckPermsStandIn();
            providerCall("register", created.api);
            instance = created;
        }
        return instance;
    }

    /** The started stand-in, or null while LuckPerms is not present. */
    public static LuckPermsStandIn get() {
        return instance;
    }

    /** Loads a user (as LuckPerms does on login); until then {@code getUser(uuid)} is null. */
    public void load(UUID id, String name) {
        users.computeIfAbsent(id, key -> user(key, name));
    }

    /** The loaded user's id by name (any case), or null. */
    public UUID id(String name) {
        User user = api.getUserManager().getUser(name);
        return user == null ? null : user.getUniqueId();
    }

    /** Stores a permission (server null: on every server) and fires UserDataRecalculateEvent. */
    public void set(UUID id, String node, String server, boolean value) {
        perms.computeIfAbsent(id, key -> new ConcurrentHashMap<>())
                .computeIfAbsent(server == null ? "" : server.toLowerCase(Locale.ROOT), key -> new ConcurrentHashMap<>())
                .put(node, value);
        User user = users.get(id);
        if (user == null) {
            return;
        }
        UserDataRecalculateEvent event = proxy(UserDataRecalculateEvent.class, "UserDataRecalculateEvent", (m, a) -> switch (m) {
            case "getUser" -> user;
            case "getData" -> user.getCachedData();
            case "getLuckPerms" -> api;
            case "getEventType" -> UserDataRecalculateEvent.class;
            default -> NONE;
        });
        List<Object[]> subs;
        synchronized (subscriptions) {
            subs = new ArrayList<>(subscriptions);
        }
        for (Object[] sub : subs) {
            if (((Class<?>) sub[0]).isInstance(event)) {
                @SuppressWarnings("unchecked")
                Consumer<LuckPermsEvent> handler = (Consumer<LuckPermsEvent>) sub[1];
                handler.accept(event);
            }
        }
    }

    /** The typed line {@code lp <player> <node> [server] [true|false]}: says what is set, then {@link #set}s it. */
    public static void line(String args, Consumer<String> say) {
        String[] w = args.trim().split(" +");
        int n = w.length, words = n > 2 && w[n - 1].matches("true|false") ? n - 1 : n;
        if (instance == null) throw new IllegalArgumentException("LuckPerms is not present (-Dstandin.luckperms=true)");
        if (words < 2 || words > 3) throw new IllegalArgumentException("usage: lp <player> <node> [server] [true|false]");
        UUID id = instance.id(w[0]);
        if (id == null) throw new IllegalArgumentException(w[0] + " is not loaded in LuckPerms");
        String server = words == 3 ? w[2] : null;
        boolean value = words == n || Boolean.parseBoolean(w[n - 1]);
        say.accept("[LuckPerms] Set " + w[1] + " to " + value + " for " + w[0] + (server == null ? "" : " in context world=" + server));
        instance.set(id, w[1], server, value);
    }

    /** The host's own check: the permission's value on that server (null: none), UNDEFINED if unset. */
    public Tristate has(UUID id, String node, String server) {
        Map<String, Map<String, Boolean>> byServer = perms.getOrDefault(id, Map.of());
        Boolean value = server == null ? null : byServer.getOrDefault(server.toLowerCase(Locale.ROOT), Map.of()).get(node);
        if (value == null) {
            value = byServer.getOrDefault("", Map.of()).get(node);
        }
        return value == null ? Tristate.UNDEFINED : Tristate.of(value);
    }

    private User user(UUID id, String name) {
        CachedDataManager data = proxy(CachedDataManager.class, "CachedDataManager of " + name, (m, a) -> {
            if (!m.equals("getPermissionData")) {
                return NONE;
            }
            // Without query options only permissions set for all servers apply here, where
            // LuckPerms would use the user's current contexts.
            String server = a == null || a.length == 0 ? null
                    : ((QueryOptions) a[0]).context().getAnyValue("world").orElse(null);
            return proxy(CachedPermissionData.class, "CachedPermissionData", (n, b) -> switch (n) {
                // Only the exact node stored by set counts here, while LuckPerms would also
                // resolve wildcards and permissions inherited from groups.
                case "checkPermission" -> has(id, (String) b[0], server);
                case "queryPermission" -> proxy(Result.class, "Result",
                        (r, c) -> r.equals("result") ? has(id, (String) b[0], server) : r.equals("node") ? null : NONE);
                default -> NONE;
            });
        });
        return proxy(User.class, "User " + name, (m, a) -> switch (m) {
            case "getUniqueId" -> id;
            case "getUsername", "getFriendlyName" -> name;
            // This is always "default" here, whatever primary group the player would have under
            // LuckPerms.
            case "getPrimaryGroup" -> "default";
            case "getCachedData" -> data;
            default -> NONE;
        });
    }

    private static ImmutableContextSet.Builder contextBuilder() {
        Map<String, String> values = new HashMap<>();
        ImmutableContextSet set = proxy(ImmutableContextSet.class, "ImmutableContextSet", (m, a) -> switch (m) {
            case "getAnyValue" -> Optional.ofNullable(values.get(((String) a[0]).toLowerCase(Locale.ROOT)));
            case "isEmpty" -> values.isEmpty();
            case "toString" -> "ImmutableContextSet" + values;
            default -> NONE;
        });
        Object[] builder = new Object[1];
        builder[0] = proxy(ImmutableContextSet.Builder.class, "ImmutableContextSet.Builder", (m, a) -> switch (m) {
            case "add" -> {
                // as LuckPerms: null/blank keys and values are refused, both are lower-cased, world=global is no context
                String key = Objects.requireNonNull((String) a[0], "key is null").toLowerCase(Locale.ROOT);
                String value = Objects.requireNonNull((String) a[1], "value is null").toLowerCase(Locale.ROOT);
                if (!Context.isValidKey(key) || !Context.isValidValue(value)) {
                    throw new IllegalArgumentException("key or value is (effectively) empty");
                }
                if (!(key.equals("world") && value.equals("global"))) {
                    // Only one value per key is kept, so a second value for the same key replaces
                    // the first, unlike LuckPerms context sets, which hold several values per key.
                    values.put(key, value);
                }
                yield builder[0];
            }
            case "build" -> set;
            default -> NONE;
        });
        return (ImmutableContextSet.Builder) builder[0];
    }

    private static QueryOptions.Builder queryOptionsBuilder(QueryMode mode) {
        ContextSet[] context = {null};
        Object[] builder = new Object[1];
        builder[0] = proxy(QueryOptions.Builder.class, "QueryOptions.Builder", (m, a) -> switch (m) {
            case "context" -> {
                context[0] = (ContextSet) a[0];
                yield builder[0];
            }
            // Flags, options and a mode given to the builder are ignored, and the built options
            // always report the mode passed to queryOptionsBuilder, where LuckPerms keeps what was
            // set.
            case "flags", "flag", "option", "mode" -> builder[0];
            case "build" -> proxy(QueryOptions.class, "QueryOptions", (n, b) -> switch (n) {
                case "mode" -> mode;
                case "context" -> context[0];
                default -> NONE;
            });
            default -> NONE;
        });
        return (QueryOptions.Builder) builder[0];
    }

    private static void providerCall(String name, Object... args) {
        try {
            Method method = args.length == 0 ? LuckPermsProvider.class.getDeclaredMethod(name)
                    : LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class);
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface Answer {
        Object answer(String method, Object[] args) throws Throwable;
    }

    /** A proxy answering by {@code answer} (NONE: a default method runs, others are unsupported). */
    private static <T> T proxy(Class<T> type, String label, Answer answer) {
        InvocationHandler handler = (self, method, args) -> {
            String name = method.getName();
            if (name.equals("equals") && method.getParameterCount() == 1) {
                return self == args[0];
            } else if (name.equals("hashCode") && method.getParameterCount() == 0) {
                return System.identityHashCode(self);
            }
            Object result = answer.answer(name, args);
            if (result != NONE) {
                return result;
            } else if (name.equals("toString") && method.getParameterCount() == 0) {
                return label;
            } else if (method.isDefault()) {
                return InvocationHandler.invokeDefault(self, method, args);
            }
            // API methods not answered above fail here, where the real plug-in implements them.
            throw new UnsupportedOperationException(label + "." + name + " (LuckPerms stand-in)");
        };
        return type.cast(Proxy.newProxyInstance(LuckPermsStandIn.class.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
