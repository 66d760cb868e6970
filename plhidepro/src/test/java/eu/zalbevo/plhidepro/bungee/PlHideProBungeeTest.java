/*
 * Tests PlHideProBungee end to end on a BungeeHost that takes text lines such as join, chat, tab,
 * tree, brand and pluginmessage and returns what happened as text, which the tests compare. One
 * @BeforeAll starts an update server offering 9.9.9, writes a version-8 config and a lists.yml,
 * enables the plug-in, registers two API listeners and joins Steve on lobby; every test shares
 * these statics. The Order annotations put the enable checks first and disable last, and the
 * unannotated tests run between them.
 */
package eu.zalbevo.plhidepro.bungee;

import static eu.zalbevo.plhidepro.TestPlHide.pluginMessage;
import static eu.zalbevo.plhidepro.TestPlHide.serialize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import eu.zalbevo.plhidepro.api.PlHideAPIProvider;
import eu.zalbevo.plhidepro.api.event.PlayerExecuteCommandEvent;
import eu.zalbevo.plhidepro.api.event.SetGroupEvent;
import eu.zalbevo.plhidepro.group.ProxyGroup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.config.Configuration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.bungee.BungeeHost;
import standin.updates.UpdateServer;

/** PlHideProBungee enabled on the stand-in BungeeCord proxy, driven by the host's typed lines. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlHideProBungeeTest {
    static BungeeHost host;
    static PlHideProBungee plhide;
    static File data;
    static String enableLog;

    @BeforeAll
    static void enable() throws Exception {
        // 9.9.9 is newer than the 1.0.0 that plHide gives the plug-in, so enable logs the notice
        // checked in the first test.
        UpdateServer.start("9.9.9", 0);
        File folder = Files.createTempDirectory("bungee").toFile();
        data = new File(folder, "plugins/PlHidePro");
        data.mkdirs();
        // Written at the data folder root; enable moves it to lists/lists.yml.
        Files.writeString(data.toPath().resolve("lists.yml"), "staff: [msg]\n");
        // The old format (servers as a list, included-groups, flat commands) is migrated to
        // version 11 during enable. base has no blocked-command-message, so the config check
        // reports it, and the {cmd} placeholder takes the whole typed line: /gamemode creative
        // shows "Blocked gamemode creative for Steve".
        Files.writeString(data.toPath().resolve("config.yml"), String.join("\n", "version: 8", "debug: false",
                "/pl-message: '&cNo plugins for you'", "replace-f3-server-brand: true", "f3-server-brand: '&6Net %server%'",
                "groups:",
                "  default: {priority: 0, blocked-command-message: '&cBlocked {cmd} for {player}', servers: [all],",
                "    included-groups: [base], commands: [help, 'list:staff', 'plugin:Essentials'], tabcomplete: [help]}",
                "  base: {priority: -1, servers: [all], included-groups: [], commands: [spawn], tabcomplete: [spawn]}",
                "  admin: {priority: 5, blocked-command-message: none, servers: [all], included-groups: [], commands: [gamemode], tabcomplete: []}"));
        host = new BungeeHost(folder);
        plhide = plHide(host);
        enableLog = host.capture(plhide::enable);
        // Unblocks exactly "secret", so /secret reaches the server although no list contains it.
        PlHideAPIProvider.getApi().getEventManager().registerListener(PlayerExecuteCommandEvent.class, e -> {
            if (e.getCommand().equals("secret")) e.setBlocked(false);
        });
        // Gives Vip a ProxyGroup of admin alone, so Vip may run /gamemode but not /help, which
        // admin neither lists nor inherits.
        PlHideAPIProvider.getApi().getEventManager().registerListener(SetGroupEvent.class, e -> {
            if (((ProxiedPlayer) e.getPlayer().getHandle()).getName().equals("Vip")) e.setGroup(new ProxyGroup(List.of("admin"), "lobby", false, plhide));
        });
        host.run("join Steve lobby");
    }

    /** PlHidePro's BungeeCord part on the host, its plug-in initialized as BungeeCord's plug-in manager does. */
    static PlHideProBungee plHide(BungeeHost host) throws ReflectiveOperationException {
        // Plugin's init is not public, so it is called by reflection with the host and a
        // description named PlHidePro at version 1.0.0, the version the command prints and the
        // update check compares against.
        Plugin plugin = new Plugin(host, null) { };
        Method init = Plugin.class.getDeclaredMethod("init", ProxyServer.class, PluginDescription.class);
        init.setAccessible(true);
        init.invoke(plugin, host, new PluginDescription("PlHidePro", null, "1.0.0", "ExampleDev", null, null, null, null, null));
        return new PlHideProBungee(plugin);
    }

    @Test
    @Order(1)
    void enableWritesAndMigratesConfigAndRegisters() {
        Configuration config = plhide.getConfigHandler().getConfiguration();
        // The migration raises version 8 to 11, renames included-groups to inherited-groups, turns
        // servers [all] into enabled_servers, moves the flat command lists under servers.all and
        // adds auto_lowercase_base_commands.
        assertEquals(11, config.getInt("version"));
        assertEquals(List.of("base"), config.getList("groups.default.inherited-groups"));
        assertFalse(config.contains("groups.default.included-groups"));
        assertEquals(List.of("all"), config.getList("groups.base.enabled_servers"));
        assertEquals(List.of("spawn"), config.getList("groups.base.servers.all.commands"));
        assertTrue(config.getBoolean("auto_lowercase_base_commands"));
        assertTrue(new File(data, "backups/config-old-8.yml").exists());
        assertTrue(new File(data, "lists/lists.yml").exists() && !new File(data, "lists.yml").exists());
        assertTrue(new File(data, "config_with_explanations.yml").exists());
        assertTrue(plhide.getListManager().hasList("staff"));
        assertTrue(enableLog.contains("The option blocked-command-message is missing for the group base"), enableLog);
        assertTrue(enableLog.contains("A new version of PlHidePro is available: §a9.9.9"), enableLog);
        assertTrue(host.getChannels().contains("plhidepro:tab"));
        assertTrue(host.getPluginManager().getCommands().stream().anyMatch(c -> c.getKey().equals("plhide-bungee")));
    }

    @Test
    void command() {
        assertTrue(host.run("console plhide-bungee").contains("Version | 1.0.0"));
        assertTrue(host.run("console plhide-bungee help").contains("/plhide-bungee check <Player>"));
        // The reload still reports errors because base still lacks blocked-command-message after
        // migration.
        assertTrue(host.run("console plhide-bungee rl").contains("reloading complete. Attention your config contains errors"));
        assertTrue(host.run("console plhide-bungee updatecheck").contains("available: 9.9.9"));
        assertTrue(host.run("console plhide-bungee check Steve").contains("Player Steve Server lobby Group [default]"));
        assertTrue(host.run("console plhide-bungee check Nobody").contains("Player not found"));
        String updated = host.run("console plhide-bungee updategroup Steve");
        assertTrue(updated.contains("Group updated") && updated.contains("server lobby gets plugin message plhidepro:tab"), updated);
        assertTrue(host.run("console plhide-bungee foo").contains("Wrong command"));
        host.run("join NoPerm lobby");
        host.run("perm NoPerm plhide.blacklist.commands");
        // NoPerm has the blacklist permission, so the /plhide-bungee line goes to the proxy
        // instead of being cancelled.
        assertEquals("NoPerm types /plhide-bungee rl\n-> proxy runs /plhide-bungee rl\n", host.run("chat NoPerm /plhide-bungee rl"));
        List<String> completions = new ArrayList<>();
        // Passing a list to dispatchCommand collects tab completions: "up" matches both update
        // subcommands, and "St" matches Steve.
        host.getPluginManager().dispatchCommand(host.getConsole(), "plhide-bungee up", completions);
        assertEquals(List.of("updatecheck", "updategroup"), completions);
        completions.clear();
        host.getPluginManager().dispatchCommand(host.getConsole(), "plhide-bungee check St", completions);
        assertEquals(List.of("Steve"), completions);
    }

    @Test
    void registerOnSwitchAndUnregisterOnQuit() {
        // "-" joins Bob without a server, and he is registered only once he switches to lobby.
        host.run("join Bob -");
        ProxiedPlayer bob = host.getPlayer("Bob");
        assertFalse(plhide.getPlayerManager().isRegistered(bob));
        host.run("switch Bob lobby");
        assertTrue(plhide.getPlayerManager().isRegistered(bob));
        host.run("quit Bob");
        assertFalse(plhide.getPlayerManager().isRegistered(bob));
    }

    @Test
    void blocksCommands() {
        assertTrue(host.run("chat Steve /help").endsWith("-> server runs /help\n"));
        assertTrue(host.run("chat Steve /msg Alex hi").endsWith("-> server runs /msg Alex hi\n"));
        assertTrue(host.run("chat Steve /spawn").endsWith("-> server runs /spawn\n"));
        // auto_lowercase_base_commands turns /HELP into /help, which default allows.
        assertTrue(host.run("chat Steve /HELP").endsWith("-> server runs /help\n"));
        assertEquals("Steve types /gamemode creative\nSteve sees: Blocked gamemode creative for Steve\n-> cancelled\n", host.run("chat Steve /gamemode creative"));
        assertTrue(host.run("chat Steve /secret").endsWith("-> server runs /secret\n"));
        assertEquals("Steve types /pl\nSteve sees: No plugins for you\n-> cancelled\n", host.run("chat Steve /pl"));
        host.run("join Alex lobby");
        host.run("perm Alex plhide.bypass.pl-message");
        // With the blacklist permission the listed /help is cancelled and the unlisted /gamemode
        // runs; the bypass permission lets /plugins through without the /pl-message.
        host.run("perm Alex plhide.blacklist.commands");
        assertTrue(host.run("chat Alex /plugins").endsWith("-> server runs /plugins\n"));
        assertTrue(host.run("chat Alex /gamemode").endsWith("-> server runs /gamemode\n"));
        assertTrue(host.run("chat Alex /help").endsWith("-> cancelled\n"));
        host.run("join Vip lobby");
        assertEquals("Vip types /gamemode\n-> server runs /gamemode\n", host.run("chat Vip /gamemode"));
        assertEquals("Vip types /help\n-> cancelled\n", host.run("chat Vip /help"));
    }

    @Test
    void filtersTabCompletion() {
        assertEquals("Steve gets suggestions: [help]\n", host.run("tab Steve /he | help hello"));
        assertEquals("Steve gets suggestions: []\n", host.run("tab Steve /gamemode | creative survival"));
        // A request without a leading slash gets no suggestions for Steve, while Old, joined with
        // the extra 340 on its line, gets hello back.
        assertEquals("Steve gets suggestions: []\n", host.run("tab Steve hel | hello"));
        host.run("join Old lobby 340");
        assertEquals("Old gets suggestions: [hello]\n", host.run("tab Old hel | hello /help"));
    }

    @Test
    void filtersCommandTree() {
        // gamemode and the plug-in-named essentials:home are removed; help and spawn, the default
        // group's own and inherited commands, stay.
        assertEquals("Steve gets command tree: help, spawn\n", host.run("tree Steve gamemode creative, help, spawn, essentials:home"));
    }

    @Test
    void replacesBrand() {
        // Color codes are stripped from the output and %server% becomes the player's server.
        assertEquals("Steve sees brand: Net lobby\n", host.run("brand Steve Paper"));
        host.run("join Dan -");
        // Dan has no server yet, so no brand is sent; after the switch to hub the brand comes
        // later, which is why the output is collected with wait 200.
        assertEquals("", host.run("brand Dan Paper"));
        host.run("switch Dan hub");
        assertTrue(host.run("wait 200").contains("Dan sees brand: Net hub"));
    }

    @Test
    void pluginMessages() throws IOException {
        host.run("join Eve lobby");
        // /home is cancelled because no Essentials commands are known yet for the default group's
        // plugin:Essentials entry.
        assertTrue(host.run("chat Eve /home").endsWith("-> cancelled\n"));
        HashMap<String, List<String>> commands = new HashMap<>();
        commands.put("Essentials", List.of("home"));
        byte[] all = serialize(commands);
        int half = all.length / 2;
        // The serialized map is split into two halves sent as two messages that share the id
        // header; neither produces output.
        assertEquals("", host.run("pluginmessage Eve " + message(Arrays.copyOfRange(all, 0, half), "plugin_commands", "id", "l:2", "i:0")));
        assertEquals("", host.run("pluginmessage Eve " + message(Arrays.copyOfRange(all, half, all.length), "plugin_commands", "id", "i:1")));
        String uuid = host.getPlayer("Eve").getUniqueId().toString();
        // A group_update coming from the client side produces nothing, while the same message from
        // the server side updates the group and sends plhidepro:tab to lobby.
        assertEquals("", host.run("pluginmessage Eve client " + message(new byte[0], "group_update", uuid)));
        String update = host.run("pluginmessage Eve " + message(new byte[0], "group_update", uuid));
        assertTrue(update.contains("server lobby gets plugin message plhidepro:tab"), update);
        // After the two parts arrive, plugin:Essentials expands to home, so /home now reaches the
        // server.
        assertTrue(host.run("chat Eve /home").endsWith("-> server runs /home\n"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void disableClosesDatabase() throws Exception {
        // Runs last, since it shuts the plug-in down for the whole class; the database's private
        // connection field is read by reflection to check that it was closed.
        plhide.disable();
        Field connection = plhide.getDatabase().getClass().getDeclaredField("connection");
        connection.setAccessible(true);
        assertTrue(((Connection) connection.get(plhide.getDatabase())).isClosed());
    }

    /**
     * Base64 turns the binary framed message into text that fits on one host command line.
     */
    static String message(byte[] payload, String... header) throws IOException {
        return Base64.getEncoder().encodeToString(pluginMessage(payload, header));
    }
}
