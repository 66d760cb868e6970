package eu.zalbevo.plhidepro.miscellaneous;

import static eu.zalbevo.plhidepro.TestPlHide.pluginMessage;
import static eu.zalbevo.plhidepro.TestPlHide.serialize;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.zalbevo.plhidepro.TestPlHide;
import eu.zalbevo.plhidepro.util.PluginCommandsInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class PluginMessageHandlerTest {

    @Test
    void reassemblesPluginCommandsAndUpdatesGroups() throws Exception {
        TestPlHide plHide = new TestPlHide("groups: {}");
        PluginMessageHandler<Object> handler = new PluginMessageHandler<>(plHide) {
            public void requestTabcompletions(Object player) { }
        };
        HashMap<String, List<String>> commands = new HashMap<>();
        commands.put("worldedit", List.of("/wand", "/set"));
        byte[] all = serialize(commands);
        int half = all.length / 2;
        handler.onMessageReceive(pluginMessage(Arrays.copyOfRange(all, 0, half), "plugin_commands", "id1", "l:2", "i:0"));
        assertEquals(List.of(), PluginCommandsInfo.getCommands("WorldEdit"));
        handler.onMessageReceive(pluginMessage(Arrays.copyOfRange(all, half, all.length), "plugin_commands", "id1", "i:1"));
        assertEquals(List.of("/wand", "/set"), PluginCommandsInfo.getCommands("WorldEdit"));

        TestPlHide.Player player = new TestPlHide.Player("lobby");
        plHide.getPlayerManager().registerPlayer(player);
        handler.onMessageReceive(pluginMessage(new byte[0], "group_update", player.uuid.toString()));
        assertEquals(1, player.groupUpdates);
    }
}
