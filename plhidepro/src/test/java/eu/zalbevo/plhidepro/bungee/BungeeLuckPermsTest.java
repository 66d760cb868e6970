/*
 * Enables the plug-in with a default and an admin group and shows that Steve's /gamemode is
 * cancelled until the lp line grants plhide.group.admin, after which the same command reaches the
 * server. A user that LuckPerms knows but who never joined then gets the same permission, and that
 * must not throw.
 */
package eu.zalbevo.plhidepro.bungee;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.bungee.BungeeHost;
import standin.luckperms.LuckPermsStandIn;

/** With LuckPerms present, a permission changed there moves a registered player to another group at once. */
class BungeeLuckPermsTest {
    @Test
    void luckPermsChangeMovesPlayerToGroup() throws Exception {
        // Set before the host starts, since the host's LuckPerms part reads it.
        System.setProperty("standin.luckperms", "true");
        // Points the update check at a local address so enable makes no outside request; a failed
        // automatic check returns no message.
        System.setProperty("plhidepro.updater.url", "http://127.0.0.1:9/");
        File folder = Files.createTempDirectory("bungee").toFile();
        File data = new File(folder, "plugins/PlHidePro");
        data.mkdirs();
        // Version 11 is the version the migration produces, so this config is used as written.
        Files.writeString(data.toPath().resolve("config.yml"), String.join("\n", "version: 11", "groups:",
                "  default: {priority: 0, blocked-command-message: no, enabled_servers: [all], inherited-groups: [], servers: {all: {commands: [help], tabcomplete: [help]}}}",
                "  admin: {priority: 5, blocked-command-message: no, enabled_servers: [all], inherited-groups: [], servers: {all: {commands: [gamemode], tabcomplete: [gamemode]}}}"));
        BungeeHost host = new BungeeHost(folder).start();
        host.capture(PlHideProBungeeTest.plHide(host)::enable);
        host.run("join Steve lobby");
        assertTrue(host.run("chat Steve /gamemode").endsWith("-> cancelled\n"));
        String out = host.run("lp Steve plhide.group.admin") + host.run("chat Steve /gamemode");
        assertTrue(out.endsWith("-> server runs /gamemode\n"), out);
        // a user LuckPerms knows but the plug-in has not registered is left alone
        UUID alex = UUID.randomUUID();
        LuckPermsStandIn.get().load(alex, "Alex");
        assertDoesNotThrow(() -> LuckPermsStandIn.get().set(alex, "plhide.group.admin", null, true));
    }
}
