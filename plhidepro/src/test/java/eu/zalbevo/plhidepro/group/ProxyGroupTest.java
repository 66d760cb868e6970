/*
 * Checks how ProxyGroup picks a player's groups from the config built once in setUp. Groups are
 * chosen by the plhide.group.<name> permissions the player holds, by priority, and by matching
 * each group's enabled_servers against the player's server. Inherited groups and per-server
 * command lists are then resolved. setUp must run first, because it writes the list file, loads
 * lists and registers the plugin commands that getCommandList expands. plHide and its log are
 * shared by every test, so log assertions can see messages from earlier calls.
 */
package eu.zalbevo.plhidepro.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.zalbevo.plhidepro.TestPlHide;
import eu.zalbevo.plhidepro.util.PluginCommandsInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProxyGroupTest {
    static TestPlHide plHide;

    /**
     * Builds one YAML entry under groups. lists must already be indented six spaces, as server
     * keys with commands and tabcomplete below, so that it nests under servers.
     */
    static String group(String name, int priority, String servers, String inherited, String lists) {
        return "  " + name + ":\n    priority: " + priority + "\n    enabled_servers: " + servers
                + "\n    inherited-groups: " + inherited + "\n    servers:\n" + lists;
    }

    @BeforeAll
    static void setUp() throws Exception {
        // base lists admin and builder as inherited groups while both inherit base, which forms
        // the cycle used below; admin has three server keys: game-1, fallback and all.
        plHide = new TestPlHide("groups:\n"
                + group("default", 0, "[all]", "[]", "      all:\n        commands: [help]\n        tabcomplete: [help]\n")
                + group("'*'", 0, "[all]", "[]", "      all:\n        commands: [op]\n        tabcomplete: []\n")
                + group("vip", 5, "[Lobby]", "[]", "      all:\n        commands: [fly]\n        tabcomplete: []\n")
                + group("builder", 5, "[all]", "[base]", "      all:\n        commands: [gamemode]\n        tabcomplete: []\n")
                + group("admin", 7, "[game-\\d+]", "[base]", "      'game-1':\n        commands: [kick]\n        tabcomplete: []\n"
                        + "      fallback:\n        commands: [ban]\n        tabcomplete: []\n      all:\n        commands: ['plugin:Essentials', 'list:staff', 'list:none', 'plugin:unknown']\n        tabcomplete: []\n")
                + group("base", 0, "[all]", "[admin, builder]", "      all:\n        commands: [spawn]\n        tabcomplete: []\n")
                + group("negative", -1, "[all]", "[]", "      all:\n        commands: [x]\n        tabcomplete: []\n"));
        Path lists = Files.createDirectories(plHide.getDataFolder().toPath().resolve("lists"));
        // The list file must exist before loadLists runs, so that list:staff can expand to its two
        // entries.
        Files.writeString(lists.resolve("staff.yml"), "staff: [vanish, 'invsee player']\n");
        plHide.getListManager().loadLists();
        // Registered as lowercase essentials while admin names plugin:Essentials, yet home and
        // warp are still expected below, so the plugin lookup ignores case.
        PluginCommandsInfo.addCommands("essentials", List.of("home", "warp"));
    }

    static ProxyGroup groupOf(String server, String... permissions) {
        return ProxyGroup.getGroup(new TestPlHide.Player(server, permissions), plHide);
    }

    @Test
    void choosesGroupsByPermissionPriorityAndServer() {
        assertEquals(List.of("default"), groupOf("lobby").getGroupNames());
        // A group with priority -1 doesn't win over default.
        assertEquals(List.of("default"), groupOf("lobby", "plhide.group.negative").getGroupNames());
        // Equal priorities keep both groups; enabled_servers matches the name ignoring case
        assertEquals(List.of("vip", "builder"), groupOf("lobby", "plhide.group.vip", "plhide.group.builder").getGroupNames());
        // vip is enabled only on Lobby, so on game-1 builder alone remains.
        assertEquals(List.of("builder"), groupOf("game-1", "plhide.group.vip", "plhide.group.builder").getGroupNames());
        // A higher priority replaces them; enabled_servers matches as a regex
        assertEquals(List.of("admin"), groupOf("game-12", "plhide.group.builder", "plhide.group.admin").getGroupNames());
        // admin's pattern doesn't match lobby, so builder is chosen despite admin's higher
        // priority.
        assertEquals(List.of("builder"), groupOf("lobby", "plhide.group.builder", "plhide.group.admin").getGroupNames());
        assertEquals(List.of("*"), groupOf("lobby", "*", "plhide.group.admin").getGroupNames());
    }

    @Test
    void inheritsGroupsAndStopsAtCycles() {
        // base inherits admin and builder, which both inherit base again
        ProxyGroup builder = groupOf("lobby", "plhide.group.builder");
        // Only base is returned: following base back to builder and admin adds nothing more.
        assertEquals(List.of("base"), builder.getInheritedGroups());
        // The group's own commands come before inherited ones.
        assertEquals(List.of("gamemode", "spawn"), builder.getCommandList());
        ProxyGroup admin = groupOf("game-2", "plhide.group.admin");
        // Starting from admin, base is reached and then builder through base, while admin itself
        // is not added again.
        assertEquals(List.of("base", "builder"), admin.getInheritedGroups());
    }

    @Test
    void listsByServerAndExpandsPluginAndListEntries() {
        // "game-1" matches its own key, so "fallback" is not used; "all" always is
        List<String> onGame1 = groupOf("game-1", "plhide.group.admin").getCommandList();
        assertTrue(onGame1.containsAll(List.of("kick", "home", "warp", "vanish", "invsee player")), onGame1.toString());
        // No unresolved plugin: or list: entry and no fallback command is left on game-1.
        assertTrue(!onGame1.contains("ban") && onGame1.stream().noneMatch(s -> s.contains(":")), onGame1.toString());
        List<String> onGame2 = groupOf("game-2", "plhide.group.admin").getCommandList();
        assertTrue(onGame2.contains("ban") && !onGame2.contains("kick"), onGame2.toString());
        // An unknown plugin and a missing list only produce log lines.
        assertTrue(plHide.log.contains("Can't find commands for plugin unknown"), plHide.log.toString());
        assertTrue(plHide.log.stream().anyMatch(s -> s.contains("none")), plHide.log.toString());
    }
}
