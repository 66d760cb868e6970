/*
 * Starts one Velocity host in a temporary folder for the whole class, loads PlHidePro through the
 * test class loader and switches it to CONFIG by a console reload. Each test types lines into that
 * host (join, perm, chat, tab, tree, console commands) and checks what is printed or the plug-in's
 * own state. Host, config file and plug-in instance are shared, so each test uses its own player
 * names. A local update server publishing 9.9.9 supplies the update notices.
 */
package eu.zalbevo.plhidepro.velocity;

import static eu.zalbevo.plhidepro.TestPlHide.pluginMessage;
import static eu.zalbevo.plhidepro.TestPlHide.serialize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import eu.zalbevo.plhidepro.api.event.PlayerExecuteCommandEvent;
import eu.zalbevo.plhidepro.util.PluginCommandsInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.velocity.VelocityHost;
import standin.updates.UpdateServer;

/** PlHidePro's Velocity features on the stand-in proxy, with the plug-in loaded as the proxy loads it. */
class PlHideProVelocityTest {
    /**
     * Default, on every server, whitelists help plus the list in lists/basic.yml and tab-completes
     * only help. Admin, priority 5 and only on lobby, inherits default and adds plhide-velocity
     * and gamemode, so an admin on another server falls back to default.
     */
    static final String CONFIG = String.join("\n", "version: 11", "debug: true", "update-notify: true",
            "auto_lowercase_base_commands: true", "/pl-message: '&fPlugins (0):'", "replace-f3-server-brand: true",
            "f3-server-brand: '&6Net %server%'", "groups:",
            "  default: {priority: 0, blocked-command-message: '&cNo /{cmd} for {player}', enabled_servers: [all],",
            "    inherited-groups: [], servers: {all: {commands: [help, list:basic], tabcomplete: [help]}}}",
            "  admin: {priority: 5, blocked-command-message: none, enabled_servers: [lobby], inherited-groups: [default],",
            "    servers: {all: {commands: [plhide-velocity, gamemode], tabcomplete: [plhide-velocity, gamemode]}}}", "");
    static VelocityHost host;
    static Path config;
    static String started;
    /**
     * The config the plug-in wrote on its first start, compared with the bundled proxy-config.yml.
     */
    static String defaultConfig;

    /**
     * Order matters: the update server starts first so the plug-in's checks find 9.9.9, the
     * generated config is read before it is overwritten, and the list file exists before the
     * reload reads list:basic.
     */
    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        UpdateServer.start("9.9.9", 0);
        host = new VelocityHost(dir.toFile()).start(PlHideProVelocityTest.class.getClassLoader());
        started = host.run("");
        config = dir.resolve("plugins/plhidepro/config.yml");
        defaultConfig = Files.readString(config);
        Files.createDirectories(config.resolveSibling("lists"));
        // Makes list:basic stand for spawn, so default players may run /spawn, as commandPackets
        // checks.
        Files.writeString(config.resolveSibling("lists/basic.yml"), "basic: [spawn]\n");
        Files.writeString(config, CONFIG);
        assertTrue(host.run("console plhide-velocity rl").contains("reloading complete"));
    }

    static PlHideProVelocity plugin() {
        return PlHideProVelocity.getInstance();
    }

    static UUID uuid(String name) {
        return plugin().getServer().getPlayer(name).orElseThrow().getUniqueId();
    }

    @Test
    void startsAndShutsDown() throws Exception {
        assertTrue(started.contains("Loaded plugin plhidepro 1.0.0") && started.contains("Config check passed")
                && started.contains("Registered channel plhidepro:tab"), started);
        try (var in = PlHideProVelocity.class.getResourceAsStream("/proxy-config.yml")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), defaultConfig);
        }
        // The debug logger's private writer, read by reflection, is open once a player joins with
        // debug on and is null after stop.
        Field writer = plugin().getDebugLogger().getClass().getDeclaredField("writer");
        writer.setAccessible(true);
        host.run("join Dora");
        assertNotNull(writer.get(plugin().getDebugLogger()));
        host.run("stop");
        assertNull(writer.get(plugin().getDebugLogger()));
        assertTrue(Files.readString(config.resolveSibling("debug.log")).contains("Registered player:Dora"));
    }

    @Test
    void command() throws Exception {
        host.run("join Eve lobby");
        // With no argument the command prints its help, which the uppercase HELP must reproduce
        // exactly.
        String help = host.run("console plhide-velocity");
        assertTrue(help.contains("Version | 1.0.0") && help.contains("/plhide-velocity updategroup <Player>"), help);
        assertEquals(help, host.run("console plhide-velocity HELP"));
        assertTrue(host.run("console plhide-velocity updatecheck").contains("[console] A new version of PlHidePro is available: 9.9.9"));
        assertTrue(host.run("console plhide-velocity check Eve").contains("Player Eve Server lobby Group [default] Group mode commands WHITELIST"));
        String update = host.run("console plhide-velocity updategroup Eve");
        assertTrue(update.contains("Group updated") && update.contains("server lobby gets plugin message plhidepro:tab"), update);
        assertTrue(host.run("console plhide-velocity check Nobody").contains("Player not found"));
        assertTrue(host.run("console plhide-velocity updategroup").contains("Please specify a player"));
        assertTrue(host.run("console plhide-velocity foo").contains("Wrong command"));
        // Without plhide.reload the proxy has no such command for her: it goes on to the server
        host.run("perm Eve plhide.blacklist.commands");
        assertTrue(host.run("chat Eve /plhide-velocity rl").contains("Eve: /plhide-velocity rl -> server runs /plhide-velocity rl"));
        host.run("perm Pia plhide.reload");
        host.run("perm Pia plhide.group.admin");
        host.run("join Pia lobby");
        // Nothing follows the bar, so the server offers nothing and the names come from the
        // plug-in's check argument: Pia must come last, after whatever else the list holds.
        String names = host.run("tab Pia /plhide-velocity check  |");
        assertTrue(names.matches("(?s)Pia gets suggestions: \\[(.*, )?Pia]\n"), names);
        assertTrue(host.run("tab Pia /plhide-velocity  |").contains("Pia gets suggestions: [rl, updatecheck, help, check, updategroup]"));

        // Dropping admin's priority makes the config invalid: the reload completes but warns, and
        // the next write restores CONFIG for later tests.
        Files.writeString(config, CONFIG.replace("priority: 5, ", ""));
        assertTrue(host.run("console plhide-velocity rl").contains("reloading complete. Attention your config contains errors"));
        Files.writeString(config, CONFIG);
        // The line ends right after "complete", so reload acts as rl and no error warning follows.
        assertTrue(host.run("console plhide-velocity reload").contains("[console] Pl-Hide-Pro-Velocity ▎ reloading complete\n"));
    }

    @Test
    void connectAndDisconnect() {
        host.run("perm Finn plhide.group.admin");
        host.run("perm Finn plhide.reload");
        // The brand is f3-server-brand with %server% set to lobby.
        String join = host.run("join Finn lobby");
        assertTrue(join.contains("Finn sees: A new version of PlHidePro is available: 9.9.9") && join.contains("Finn sees brand: Net lobby"), join);
        UUID finn = uuid("Finn");
        assertTrue(plugin().getPlayerManager().isRegistered(finn));
        assertEquals("lobby", plugin().getPlayerCurrentServerMap().get(finn));
        assertTrue(host.run("console plhide-velocity check Finn").contains("Group [admin]"));
        // Survival is outside admin's enabled_servers, so after the switch Finn falls back to
        // default and the brand follows the new server.
        assertTrue(host.run("switch Finn survival").contains("Finn sees brand: Net survival"));
        assertEquals("survival", plugin().getPlayerCurrentServerMap().get(finn));
        assertTrue(host.run("console plhide-velocity check Finn").contains("Server survival Group [default]"));
        host.run("quit Finn");
        assertFalse(plugin().getPlayerManager().isRegistered(finn));
        assertNull(plugin().getPlayerCurrentServerMap().get(finn));
    }

    @Test
    void commandPackets() {
        // The listener on the plug-in's own event bus unblocks /fly and replaces the block message
        // of /heal.
        plugin().getEventManager().registerListener(PlayerExecuteCommandEvent.class, event -> {
            if (event.getCommand().equals("fly")) event.setBlocked(false);
            if (event.getCommand().equals("heal")) event.setBlockedMessage("Nope");
        });
        host.run("join Gus lobby 763");
        String blocked = host.run("chat Gus /gamemode creative");
        // {cmd} expands to the whole command with its arguments, here "gamemode creative".
        assertTrue(blocked.contains("Gus sees: No /gamemode creative for Gus") && blocked.contains("-> cancelled"), blocked);
        // auto_lowercase_base_commands rewrites /HELP to /help before the server sees it.
        assertTrue(host.run("chat Gus /HELP me").contains("Gus: /help me -> server runs /help me"));
        assertTrue(host.run("chat Gus /spawn").contains("-> server runs /spawn"));
        assertTrue(host.run("chat Gus /fly").contains("-> server runs /fly"));
        assertTrue(host.run("chat Gus /heal").contains("Gus sees: Nope"));
        String pl = host.run("chat Gus /pl");
        // The /pl-message setting answers /pl in place of the server, unless the player holds
        // plhide.bypass.pl-message.
        assertTrue(pl.contains("Gus sees: Plugins (0):") && pl.contains("-> cancelled"), pl);
        host.run("perm Gus plhide.bypass.pl-message");
        assertTrue(host.run("chat Gus /pl").contains("-> server runs /pl"));

        host.run("join Hal lobby 760");
        assertTrue(host.run("chat Hal /Help").contains("Hal: /help -> server runs /help"));
        assertTrue(host.run("chat Hal /give").contains("-> cancelled"));
        host.run("join Ida lobby 340");
        // At protocol 340 blocking still applies, but /HELP passes the whitelist and reaches the
        // server as typed, and plain chat is forwarded.
        assertTrue(host.run("chat Ida /gamemode").contains("Ida: /gamemode -> cancelled"));
        assertTrue(host.run("chat Ida /HELP").contains("Ida: /HELP -> server runs /HELP"));
        assertTrue(host.run("chat Ida hi").contains("-> server gets chat hi"));
    }

    @Test
    void commandTree() {
        host.run("perm Kim plhide.group.admin");
        host.run("perm Kim plhide.reload");
        host.run("join Jay lobby");
        host.run("join Kim lobby");
        // Only whitelisted nodes survive in the tree sent to Jay; give, gamemode and
        // essentials:home are removed.
        assertTrue(host.run("tree Jay gamemode creative, give, help, essentials:home").contains("Jay gets command tree: help\n"));
        // Kim's admin group keeps gamemode with its creative child and gains the proxy's
        // plhide-velocity command.
        assertTrue(host.run("tree Kim gamemode creative, give, help").contains("Kim gets command tree: gamemode creative, help, plhide-velocity\n"));
    }

    @Test
    void tabCompletion() {
        host.run("join Lea lobby");
        // Words after the bar are the server's suggestions; only tabcomplete entries pass, and
        // text without a slash gets nothing.
        assertTrue(host.run("tab Lea /he | help heal").contains("Lea gets suggestions: [help]"));
        assertTrue(host.run("tab Lea hel | hello /help").contains("Lea gets suggestions: []"));
        host.run("join Max lobby 340");
        // At protocol 340 suggestions carry the slash, and text without one keeps its suggestions.
        assertTrue(host.run("tab Max /he | /help /heal").contains("Max gets suggestions: [/help]"));
        assertTrue(host.run("tab Max hel | hello /help").contains("Max gets suggestions: [hello]"));
    }

    @Test
    void brand() {
        host.run("join Ned survival");
        assertTrue(host.run("brand Ned Paper").contains("Ned sees brand: Net survival"));
    }

    @Test
    void pluginMessages() throws Exception {
        host.run("join Oli lobby");
        // A serialized map from plug-in name to its commands, the payload of a plugin_commands
        // message.
        byte[] map = serialize(new HashMap<>(java.util.Map.of("worldedit", List.of("/wand"))));
        String printed = host.run("pluginmessage Oli " + message(map, "plugin_commands", "c1", "l:1", "i:0"));
        // The proxy consumes the message instead of passing it to the player, and the lookup by
        // WorldEdit finds the entry sent as worldedit.
        assertFalse(printed.contains("Oli gets plugin message"), printed);
        assertEquals(List.of("/wand"), PluginCommandsInfo.getCommands("WorldEdit"));

        // An empty group_update for Oli's UUID makes the proxy send a plhidepro:tab message to
        // Oli's server.
        printed = host.run("pluginmessage Oli " + message(new byte[0], "group_update", uuid("Oli").toString()));
        // The printed line reads "server lobby gets plugin message plhidepro:tab <payload>", so
        // splitting on spaces and newlines puts the Base64 payload at index 6.
        String sent = printed.substring(printed.indexOf("server lobby gets plugin message plhidepro:tab ")).split("[ \n]")[6];
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(sent)))) {
            assertEquals("suggestion_packet Oli", in.readUTF() + " " + in.readUTF());
        }
    }

    /**
     * Host lines are text, so the binary message built by TestPlHide.pluginMessage travels as
     * Base64.
     */
    static String message(byte[] payload, String... header) throws IOException {
        return Base64.getEncoder().encodeToString(pluginMessage(payload, header));
    }
}
