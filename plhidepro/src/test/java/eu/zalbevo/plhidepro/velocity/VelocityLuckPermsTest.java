/*
 * Starts a Velocity host with the standin.luckperms property set beforehand and a config whose two
 * groups apply on every server. A permission granted through LuckPerms only in the lobby context
 * makes Steve admin on lobby and default on hub. A player built as a dynamic proxy, with a fresh
 * UUID LuckPerms has never loaded, is refused the permission and the refusal is logged.
 */
package eu.zalbevo.plhidepro.velocity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.proxy.Player;

import eu.zalbevo.plhidepro.velocity.impl.PlHideVelocityPlayer;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.velocity.VelocityHost;

/** With LuckPerms present, player permissions are asked of LuckPerms with the player's server as the world context. */
class VelocityLuckPermsTest {
    @Test
    void permissionsPerServerFromLuckPerms(@TempDir Path dir) throws Exception {
        System.setProperty("standin.luckperms", "true");
        Path config = dir.resolve("plugins/plhidepro/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, String.join("\n", "version: 11", "groups:",
                "  default: {priority: 0, blocked-command-message: no, enabled_servers: [all], inherited-groups: [], servers: {all: {commands: [help], tabcomplete: [help]}}}",
                "  admin: {priority: 5, blocked-command-message: no, enabled_servers: [all], inherited-groups: [], servers: {all: {commands: [gamemode], tabcomplete: [gamemode]}}}"));
        VelocityHost host = new VelocityHost(dir.toFile()).start(getClass().getClassLoader());
        host.run("join Steve lobby");
        host.run("lp Steve plhide.group.admin lobby");
        assertTrue(host.run("console plhide-velocity check Steve").contains("Server lobby Group [admin]"));
        host.run("switch Steve hub");
        assertTrue(host.run("console plhide-velocity check Steve").contains("Server hub Group [default]"));

        Player steve = PlHideProVelocity.getInstance().getServer().getPlayer("Steve").orElseThrow();
        UUID id = UUID.randomUUID();
        // Every call other than UUID and name goes to Steve, so Ghost answers like Steve's
        // connection yet is unknown to LuckPerms.
        Player ghost = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Player.class}, (p, m, a) -> switch (m.getName()) {
            case "getUniqueId" -> id;
            case "getUsername" -> "Ghost";
            default -> m.invoke(steve, a);
        });
        assertFalse(new PlHideVelocityPlayer(ghost, PlHideProVelocity.getInstance()).hasPermission("plhide.group.admin"));
        // Running nothing collects the log line printed by the permission check.
        String out = host.run("");
        assertTrue(out.contains("Couldn't check permission: plhide.group.admin for Ghost because user is not loaded in LuckPerms"), out);
    }
}
