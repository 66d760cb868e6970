/*
 * Starts a server on a version-9 config with a lists.yml in the data folder root. The tests then
 * check the migrated config file and how proxy mode behaves: the group system is off, commands run
 * unfiltered, and data goes to the proxy as plugin messages on plhidepro:tab. Both tests read
 * state left by the single startup run.
 */
package eu.zalbevo.plhidepro.spigot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.zalbevo.plhidepro.TestPlHide;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A version 9 config with bungee-mode: migrated to 13, then the server runs in proxy mode. */
class SpigotProxyModeTest {
    static TestServer server;
    static String startup;

    @BeforeAll
    static void start() throws Exception {
        // The extra name and text place lists.yml in the data folder, and migration moves it under
        // lists.
        server = new TestServer("""
                version: 9
                debug: true
                bungee-mode: true
                block-plugin-named-commands-execution: true
                groups:
                  default: {priority: 0, group-mode-commands: whitelist, commands: [help], tabcomplete: [help], blocked-command-message: no, included-groups: [extra]}
                  extra: {priority: 1, commands: [list], tabcomplete: [list], blocked-command-message: no, included-groups: []}
                """, "lists.yml", "basics: [help]\n");
        startup = server.run("wait 100");
    }

    @Test
    void migratedFrom9To13WithBackupAndLists() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(server.data, "config.yml"));
        assertEquals(13, config.getInt("version"));
        // bungee-mode becomes proxy-mode, auto_lowercase_base_commands is added as true, and the
        // dropped keys must be gone.
        assertTrue(config.getBoolean("proxy-mode") && !config.isSet("bungee-mode") && config.getBoolean("auto_lowercase_base_commands"));
        assertFalse(config.isSet("block-plugin-named-commands-execution") || config.isSet("groups.default.group-mode-commands"));
        // included-groups is carried over as inherited-groups.
        assertEquals("[extra]", config.getStringList("groups.default.inherited-groups").toString());
        assertTrue(new File(server.data, "backups/config-old-9.yml").exists());
        assertTrue(new File(server.data, "lists/lists.yml").exists() && !new File(server.data, "lists.yml").exists());
    }

    @Test
    void proxyMode() throws Exception {
        // Startup announces a retry after 30 seconds, and the 30000 wait below spans that delay
        // before the payload is looked for.
        assertTrue(startup.contains("Retrying in 30 seconds"), startup);
        String out = server.run("join Steve", "chat Steve /gamemode creative", "wait 30000");
        // In proxy mode gamemode creative isn't blocked, although default lists only help.
        assertTrue(out.contains("Steve -> server runs /gamemode creative"), out);
        Matcher chunk = Pattern.compile("Steve plugin message plhidepro:tab (\\S+)").matcher(out);
        assertTrue(chunk.find(), out);
        // The Base64 payload is read as a Java object stream of UTF strings in order:
        // plugin_commands, one field left unchecked, then l:1.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(chunk.group(1))))) {
            assertEquals("plugin_commands", in.readUTF());
            in.readUTF();
            assertEquals("l:1", in.readUTF());
        }

        // A suggestion_packet message for Steve, sent as if from the proxy, makes the server send
        // Steve's command tree.
        byte[] message = TestPlHide.pluginMessage(new byte[0], "suggestion_packet", "Steve");
        out = server.run("pluginmessage Steve " + Base64.getEncoder().encodeToString(message),
                "console plhide check Steve", "console plhide updategroup Steve");
        assertTrue(out.contains("Steve tree: "), out);
        // In proxy mode check is refused, and updategroup forwards to the proxy by plugin message.
        assertTrue(out.contains("Group system deactivated due to proxy-mode enabled"), out);
        assertTrue(out.contains("Steve plugin message plhidepro:tab") && out.contains("Sending group update to Proxy"), out);

        out = server.run("stop");
        // Stopping disables the plugin without logging any error.
        assertFalse(server.host.plugin("PlHidePro").isEnabled());
        assertFalse(out.contains("Error"), out);
    }
}
