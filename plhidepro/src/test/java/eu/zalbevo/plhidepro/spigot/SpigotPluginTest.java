/*
 * Starts one TestServer once, drives it with scripted commands and checks its text transcript. The
 * checks cover config output, the /plhide command, join and quit, command blocking with API
 * events, filtering of tab completion and the command tree, and op protection. The server, its
 * players and any listeners registered through the API persist across tests, which JUnit runs in
 * no fixed order. Each test therefore relies only on the startup players or on players it joins
 * itself. Ann holds admin and plhide.reload, while Steve joins with no permission and lands in
 * default.
 */
package eu.zalbevo.plhidepro.spigot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import eu.zalbevo.plhidepro.api.PlHideAPIProvider;
import eu.zalbevo.plhidepro.api.event.PlayerExecuteCommandEvent;
import eu.zalbevo.plhidepro.api.event.SetGroupEvent;
import eu.zalbevo.plhidepro.group.SpigotGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_19_R1.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.updates.UpdateServer;

class SpigotPluginTest {
    static TestServer server;
    static String startup;

    @BeforeAll
    static void start() throws Exception {
        // Started before the server so that update checks report 99.0, which plhideCommand and
        // joinRegistersQuitUnregisters expect in their notices.
        UpdateServer.start("99.0", 0);
        // default allows only help and msg, and its blocked message fills in {cmd} and {player};
        // admin inherits default and adds the PlHidePro plugin's commands and gamemode creative.
        server = new TestServer("""
                version: 13
                debug: true
                op-protection: true
                allowed-operators: [Alex]
                op-message: '&cNot allowed'
                unauthorized-operator-kick-message: No op for you
                update-notify: true
                /pl-message: 'Plugins (0):'
                auto_lowercase_base_commands: true
                replace-f3-server-brand: true
                f3-server-brand: '&6Hidden'
                groups:
                  default: {priority: 0, commands: [help, msg], tabcomplete: [help, msg], blocked-command-message: 'No {cmd} for {player}', inherited-groups: []}
                  admin: {priority: 5, commands: ['plugin:PlHidePro', gamemode creative], tabcomplete: [plhide, gamemode creative], blocked-command-message: Admins cannot, inherited-groups: [default]}
                """);
        // Permissions are set before joining so that the groups apply from the first join.
        startup = server.run("perm Ann plhide.group.admin", "perm Ann plhide.reload", "join Ann", "join Steve", "wait 100");
    }

    @Test
    void enableWritesConfigAndWiresEverything() throws Exception {
        assertTrue(server.host.plugin("PlHidePro").isEnabled(), startup);
        assertFalse(startup.contains("Exception"), startup);
        assertTrue(new File(server.data, "config_with_explanations.yml").exists());
        // debug: true causes debug.log to be written.
        assertTrue(new File(server.data, "debug.log").exists());
        // metrics ran: bStats added its server id, and stays off
        String bStats = Files.readString(new File(server.data.getParentFile(), "bStats/config.yml").toPath());
        assertTrue(bStats.contains("serverUuid") && bStats.contains("enabled: false"), bStats);
        // The plhidepro:tab channel stays unregistered outside proxy mode.
        assertFalse(Bukkit.getServer().getMessenger().isOutgoingChannelRegistered(server.host.plugin("PlHidePro"), "plhidepro:tab"));
        // "plugin:PlHidePro" lets the admin group run /plhide
        assertTrue(server.run("chat Ann /plhide help").contains("Ann -> server runs /plhide help"));
    }

    @Test
    void plhideCommand() {
        String out = server.run("chat Ann /plhide", "chat Ann /plhide check Steve", "chat Ann /plhide check Nobody",
                "chat Ann /plhide updategroup Steve", "chat Ann /plhide foo", "chat Ann /plhide updatecheck", "wait 50", "tab Ann /plhide up");
        assertTrue(out.contains("[Ann] Pl-Hide-Pro ▎ Author"), out);
        assertTrue(out.contains("Player Steve Group [default] Group mode commands WHITELIST"), out);
        assertTrue(out.contains("[Ann] Pl-Hide-Pro ▎ Player not found"), out);
        assertTrue(out.contains("[Ann] Pl-Hide-Pro ▎ Group updated"), out);
        assertTrue(out.contains("[Ann] Pl-Hide-Pro ▎ Wrong Command"), out);
        assertTrue(out.contains("[Ann] A new version of PlHidePro is available: 99.0"), out);
        // Tab-completing up offers both subcommands that start with it.
        assertTrue(out.contains("Ann tab: updatecheck updategroup"), out);
        out = server.run("chat Ann /plhide rl", "wait 50");
        // Reloading resends the command tree to both online players and logs completion.
        assertTrue(out.contains("Ann tree: ") && out.contains("Steve tree: ") && out.contains("reloading complete"), out);
        // Cat has the admin group but, unlike Ann, not plhide.reload, so rl does nothing and
        // completion after /plhide is cancelled.
        out = server.run("perm Cat plhide.group.admin", "join Cat", "chat Cat /plhide rl", "wait 50", "tab Cat /plhide ");
        assertFalse(out.contains("reloading"), out);
        assertTrue(out.contains("Cat tab: cancelled"), out);
    }

    @Test
    void joinRegistersQuitUnregisters() {
        String out = server.run("perm Dan plhide.reload", "join Dan", "wait 50");
        Player dan = Bukkit.getPlayer("Dan");
        assertTrue(PlHideProSpigot.getInstance().getPlayerManager().isRegistered(dan));
        // The &6 colour code of f3-server-brand doesn't appear in the brand line.
        assertTrue(out.contains("Dan brand: Hidden"), out);
        // Dan holds plhide.reload and is told of the new version when he joins.
        assertTrue(out.contains("[Dan] A new version of PlHidePro is available"), out);
        server.run("quit Dan");
        // The check goes by UUID because Dan is no longer online.
        assertFalse(PlHideProSpigot.getInstance().getPlayerManager().isRegistered(dan.getUniqueId()));
    }

    @Test
    void commandsBlockedPerGroupAndEvents() {
        String out = server.run("chat Steve /help", "chat Steve /GameMode creative", "chat Steve /pl");
        assertTrue(out.contains("Steve -> server runs /help"), out);
        // The base command is lowercased before matching and in the {cmd} placeholder, so GameMode
        // appears as gamemode.
        assertTrue(out.contains("[Steve] No gamemode creative for Steve") && out.contains("Steve: /GameMode creative cancelled"), out);
        // /pl is cancelled and answered with /pl-message.
        assertTrue(out.contains("[Steve] Plugins (0):") && out.contains("Steve: /pl cancelled"), out);
        // plhide.blacklist.commands turns default's list into a blacklist for Eve, so help is
        // blocked and gamemode creative runs.
        out = server.run("perm Eve plhide.blacklist.commands", "join Eve", "chat Eve /help", "chat Eve /gamemode creative");
        assertTrue(out.contains("Eve: /help cancelled") && out.contains("Eve -> server runs /gamemode creative"), out);

        PlHideAPIProvider.getApi().getEventManager().registerListener(PlayerExecuteCommandEvent.class, e -> {
            // The command has no leading slash here, so tp matches /tp x, and unblocking lets it
            // run even though default doesn't list tp.
            if (e.getCommand().startsWith("tp")) e.setBlocked(false);
        });
        PlHideAPIProvider.getApi().getEventManager().registerListener(SetGroupEvent.class, e -> {
            // Replacing the group in SetGroupEvent gives Fay admin without the permission; this
            // listener stays registered for later tests.
            if (e.getPlayer().<Player>getHandle().getName().equals("Fay")) e.setGroup(new SpigotGroup(List.of("admin"), false, PlHideProSpigot.getInstance()));
        });
        out = server.run("chat Steve /tp x", "join Fay", "chat Fay /gamemode creative");
        assertTrue(out.contains("Steve -> server runs /tp x") && out.contains("Fay -> server runs /gamemode creative"), out);
    }

    @Test
    void tabCompletionFiltered() {
        String out = server.run("tab Steve /he | help hello", "tab Steve /xyz | xyz1 xyz2", "tab Ann /gamemode  | creative survival");
        // hello is dropped because default doesn't list it.
        assertTrue(out.contains("Steve tab: help\n"), out);
        // When no suggestion remains, the whole response is cancelled rather than sent empty.
        assertTrue(out.contains("Steve tab: cancelled"), out);
        // Ann keeps only creative, since admin lists just gamemode creative.
        assertTrue(out.contains("Ann tab: creative\n"), out);
    }

    @Test
    void commandTreeFilteredPerGroup() {
        // essentials:home is removed for both players; Ann's tree also has gamemode creative from
        // admin.
        String out = server.run("tree Steve help, msg, gamemode creative, gamemode survival, essentials:home", "tree Ann help, msg, gamemode creative, gamemode survival, essentials:home");
        assertTrue(out.contains("Steve tree: help, msg\n"), out);
        assertTrue(out.contains("Ann tree: help, msg, gamemode creative\n"), out);
    }

    @Test
    void opProtection() {
        String out = server.run("console op Bob", "console op Alex", "join Alex", "chat Alex /op Bob", "chat Alex /op Alex");
        // Only names in allowed-operators may be made operator, and the &c code is stripped from
        // op-message.
        assertTrue(out.contains("console: op Bob cancelled") && out.contains("[console] Not allowed"), out);
        assertTrue(out.contains("[console] Made Alex a server operator"), out);
        assertTrue(out.contains("Alex: /op Bob cancelled") && out.contains("[Alex] Not allowed"), out);
        // Alex may op himself because he is in allowed-operators.
        assertTrue(out.contains("Alex -> server runs /op Alex"), out);
        server.run("perm Bob some.node");
        ((CraftServer) Bukkit.getServer()).getPlayerMap().get("bob").setOp(true);
        // Bob is made operator directly in the server's player map, keyed by lowercase name, so
        // his login is refused with the kick message.
        assertTrue(server.run("join Bob").contains("Bob login refused: No op for you"));
        // After the refusal Bob can join; making him operator once he is on is caught within the
        // wait and he is kicked.
        out = server.run("join Bob");
        Bukkit.getPlayer("Bob").setOp(true);
        out += server.run("wait 1100");
        assertTrue(out.contains("Bob joined") && out.contains("Bob kicked: No op for you"), out);
        // Bob has also lost operator status.
        assertFalse(Bukkit.getOperators().stream().anyMatch(op -> op.getName().equals("Bob")));
    }
}
