// A player of the stand-in server: online state, operator flag, the host's permission store, what it receives.
package standin.spigot;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.luckperms.api.util.Tristate;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import standin.luckperms.LuckPermsStandIn;

final class StandinPlayer implements Player {
    private final SpigotHost host;
    private final String name;
    private final UUID uuid;
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    volatile boolean online;
    private volatile boolean op;

    StandinPlayer(SpigotHost host, String name) {
        this.host = host;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean value) { op = value; }

    /** As Bukkit for permissions no plug-in declares: LuckPerms' value, else given ones as set, the rest to operators. */
    @Override
    public boolean hasPermission(String node) {
        Tristate value = LuckPermsStandIn.get() == null ? Tristate.UNDEFINED : LuckPermsStandIn.get().has(uuid, node, null);
        return value == Tristate.UNDEFINED ? permissions.getOrDefault(node, op) : value.asBoolean();
    }
    @Override public void sendMessage(String message) { host.print("[" + name + "] " + SpigotHost.strip(message)); }
    /**
     * Always loopback, with a port fixed by the name's hash, 40000 to 59999; Bukkit gives the
     * client's actual address.
     */
    @Override public InetSocketAddress getAddress() { return new InetSocketAddress("127.0.0.1", 40000 + Math.abs(name.hashCode() % 20000)); }

    @Override
    public void kickPlayer(String message) {
        host.print(name + " kicked: " + SpigotHost.strip(message));
        host.quit(this);
    }

    @Override public void updateCommands() { host.sendTree(this, null); }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!host.server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Attempted to send a plugin message through the unregistered channel `" + channel + "'.");
        }
        host.print(name + " plugin message " + channel + " " + Base64.getEncoder().encodeToString(message));
        if (channel.equals("minecraft:brand") || channel.equals("MC|Brand")) {
            int start = 0;
            while ((message[start++] & 0x80) != 0) ;
            host.print(name + " brand: " + SpigotHost.strip(new String(Arrays.copyOfRange(message, start, message.length), StandardCharsets.UTF_8)));
        }
    }

    @Override public String toString() { return "StandinPlayer{" + name + "}"; }
}
