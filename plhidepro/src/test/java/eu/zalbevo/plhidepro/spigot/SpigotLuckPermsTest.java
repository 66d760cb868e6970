/*
 * Runs a two-group server with the standin.luckperms property set. Steve's /gamemode is cancelled
 * while he is in default, then allowed after the lp command grants plhide.group.admin.
 */
package eu.zalbevo.plhidepro.spigot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** With LuckPerms present, a permission changed there moves a joined player to another group at once. */
class SpigotLuckPermsTest {
    @Test
    void luckPermsChangeMovesPlayerToGroup() throws Exception {
        System.setProperty("standin.luckperms", "true");
        TestServer server = new TestServer("""
                version: 13
                groups:
                  default: {priority: 0, commands: [help], tabcomplete: [help], blocked-command-message: No, inherited-groups: []}
                  admin: {priority: 5, commands: [gamemode], tabcomplete: [gamemode], blocked-command-message: No, inherited-groups: []}
                """);
        String out = server.run("join Steve", "chat Steve /gamemode", "lp Steve plhide.group.admin", "chat Steve /gamemode");
        assertTrue(out.contains("Steve: /gamemode cancelled\n[LuckPerms] Set plhide.group.admin to true for Steve\n"), out);
        // endsWith makes sure that the allowed run is the last output, after the permission
        // change, with no rejoin in between.
        assertTrue(out.endsWith("Steve -> server runs /gamemode\n"), out);
    }
}
