/*
 * Checks the three places where a player's group entries are applied: CommandBlocker for typed
 * commands, TabCompleteEditor for a suggestion list edited in place, and SuggestionEditor for
 * pruning a Brigadier command tree. Each case builds a player whose Group returns fixed entries
 * for both commands and tab completion, so one entry grammar is checked everywhere. A bare name
 * allows any arguments, name * allows any argument, name ~ allows only the bare command, and a
 * longer entry such as warp set narrows the match.
 */
package eu.zalbevo.plhidepro.modifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import eu.zalbevo.plhidepro.TestPlHide;
import eu.zalbevo.plhidepro.api.group.GroupMode;
import eu.zalbevo.plhidepro.api.group.IGroup;
import eu.zalbevo.plhidepro.group.Group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ModifierTest {

    /** A player whose group lists the given entries for both commands and tab completion. */
    static TestPlHide.Player player(GroupMode mode, boolean unblockNamed, String... entries) throws Exception {
        Group group = new Group(new TestPlHide("groups: {}")) {
            // Builds a new mutable list on each call, so each caller gets its own copy of entries.
            protected List<String> getConfigList(Type type) { return new ArrayList<>(Arrays.asList(entries)); }
            // No inherited groups, so only the given entries count.
            protected List<String> getInheritedGroups(List<String> checked) { return List.of(); }
        };
        // The same mode and flag serve commands and tab completion alike.
        return new TestPlHide.Player("lobby") {
            public IGroup getGroup() { return group; }
            public GroupMode getGroupModeCommands() { return mode; }
            public GroupMode getGroupModeTabcomplete() { return mode; }
            public boolean unblockPluginNamedCommandsExecution() { return unblockNamed; }
            public boolean unblockPluginNamedCommandsTabcomplete() { return unblockNamed; }
        };
    }

    static boolean blocked(TestPlHide.Player player, String command) {
        return new CommandBlocker(player, command).isBlocked();
    }

    @Test
    void blocksCommandsByWhitelistAndBlacklist() throws Exception {
        TestPlHide.Player white = player(GroupMode.WHITELIST, false, "spawn", "warp set", "msg *", "help ~", "Home");
        assertFalse(blocked(white, "spawn anything"));
        // Matching ignores case: the entry Home allows HOME.
        assertFalse(blocked(white, "HOME"));
        assertTrue(blocked(white, "fly"));
        assertFalse(blocked(white, "warp set a"));
        // warp set allows neither other subcommands nor the bare warp.
        assertTrue(blocked(white, "warp delete"));
        assertTrue(blocked(white, "warp"));
        assertFalse(blocked(white, "msg Steve"));
        // help ~ allows help with no arguments and blocks any argument.
        assertFalse(blocked(white, "help"));
        assertTrue(blocked(white, "help 2"));

        TestPlHide.Player black = player(GroupMode.BLACKLIST, false, "op", "gamemode creative");
        assertTrue(blocked(black, "op Steve"));
        assertTrue(blocked(black, "gamemode creative"));
        assertFalse(blocked(black, "gamemode survival"));
        assertFalse(blocked(black, "spawn"));
        // In blacklist mode a plugin-prefixed command is blocked even though spawn isn't listed,
        // unless the unblock flag is set as in the next line.
        assertTrue(blocked(black, "essentials:spawn"));
        assertFalse(blocked(player(GroupMode.BLACKLIST, true, "op"), "essentials:spawn"));
    }

    /**
     * TabCompleteEditor edits the list in place, so the same list is returned after change; legacy
     * mode first goes through setLegacyCompletion.
     */
    static List<String> complete(TestPlHide.Player player, String input, boolean legacy, String... suggestions) {
        List<String> list = new ArrayList<>(Arrays.asList(suggestions));
        TabCompleteEditor editor = new TabCompleteEditor(player, input, list);
        (legacy ? editor.setLegacyCompletion() : editor).change();
        return list;
    }

    @Test
    void filtersTabCompletion() throws Exception {
        TestPlHide.Player white = player(GroupMode.WHITELIST, false, "spawn", "gamemode creative", "msg *", "help ~");
        // With empty input, op is dropped as unlisted and essentials:spawn as plugin-prefixed.
        assertEquals(List.of("spawn", "gamemode"), complete(white, "", false, "spawn", "gamemode", "op", "essentials:spawn"));
        assertEquals(List.of("creative"), complete(white, "gamemode ", false, "creative", "survival"));
        assertEquals(List.of("Steve"), complete(white, "msg ", false, "Steve"));
        // help ~ permits no argument, so nothing remains.
        assertEquals(List.of(), complete(white, "help ", false, "1", "2"));
        // The more specific help 1 entry lets suggestions past that argument through, even though
        // help ~ is listed too.
        assertEquals(List.of("a"), complete(player(GroupMode.WHITELIST, false, "help ~", "help 1"), "help 1 ", false, "a"));
        // Legacy clients send the whole line; the last word filters the suggestions
        assertEquals(List.of("creative"), complete(white, "gamemode cr", true, "creative", "survival"));
        // spawn is allowed but doesn't start with gam, so it is removed.
        assertEquals(List.of("gamemode"), complete(white, "gam", true, "gamemode", "spawn"));

        TestPlHide.Player black = player(GroupMode.BLACKLIST, false, "op", "gamemode creative");
        assertEquals(List.of("gamemode", "spawn"), complete(black, "", false, "op", "gamemode", "spawn", "essentials:op"));
        assertEquals(List.of("survival"), complete(black, "gamemode ", false, "creative", "survival"));
        assertEquals(List.of(), complete(black, "op ", false, "Steve"));
        // With the flag set, essentials:op is kept while op is removed, so the prefixed form isn't
        // matched against the plain op entry.
        assertEquals(List.of("gamemode", "essentials:op"), complete(player(GroupMode.BLACKLIST, true, "op"), "", false, "op", "gamemode", "essentials:op"));
    }

    /**
     * Builds a literal-only tree from space-separated paths; paths sharing a first word, such as
     * the two gamemode ones, share one node.
     */
    static RootCommandNode<Object> tree(String... paths) {
        RootCommandNode<Object> root = new RootCommandNode<>();
        for (String path : paths) {
            CommandNode<Object> node = root;
            for (String part : path.split(" ")) {
                node.addChild(new LiteralCommandNode<>(part, null));
                // getChild is used rather than the new node, because when a name already exists
                // Brigadier's addChild keeps the existing child and merges into it.
                node = node.getChild(part);
            }
        }
        return root;
    }

    /**
     * Renders children as name(children) joined by spaces, recursing into each non-leaf, so a
     * pruned tree compares as one string.
     */
    static String names(CommandNode<?> node) {
        return node.getChildren().stream().map(c -> c.getName() + (c.getChildren().isEmpty() ? "" : "(" + names(c) + ")"))
                .collect(Collectors.joining(" "));
    }

    @Test
    void filtersTheCommandTree() throws Exception {
        String[] paths = {"gamemode creative", "gamemode survival", "spawn", "op", "help 1", "essentials:home", "msg args"};
        RootCommandNode<Object> root = tree(paths);
        SuggestionEditor.editSuggestion(root, player(GroupMode.WHITELIST, false, "gamemode creative", "spawn", "help ~", "msg"));
        // op and essentials:home go, help loses its child because of ~, and msg keeps args because
        // a bare name allows any argument.
        assertEquals("gamemode(creative) spawn help msg(args)", names(root));

        root = tree("help 1", "help 2");
        SuggestionEditor.editSuggestion(root, player(GroupMode.WHITELIST, false, "help ~", "help 1"));
        // help 1 keeps that child despite help ~, and help 2 is removed.
        assertEquals("help(1)", names(root));

        root = tree(paths);
        SuggestionEditor.editSuggestion(root, player(GroupMode.BLACKLIST, false, "op", "gamemode creative"));
        // Only the listed op, gamemode creative and the plugin-prefixed node are cut.
        assertEquals("gamemode(survival) spawn help(1) msg(args)", names(root));
    }
}
