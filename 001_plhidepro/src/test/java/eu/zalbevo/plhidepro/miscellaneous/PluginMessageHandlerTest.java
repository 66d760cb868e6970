package eu.zalbevo.plhidepro.miscellaneous;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.zalbevo.plhidepro.TestPlHide;
import eu.zalbevo.plhidepro.util.PluginCommandsInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class PluginMessageHandlerTest {

    /** One message as the backend's sender frames it: a new object stream per message. */
    static byte[] message(byte[] payload, String... header) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            for (String s : header) out.writeUTF(s);
            out.write(payload);
        }
        return bytes.toByteArray();
    }

    @Test
    void reassemblesPluginCommandsAndUpdatesGroups() throws Exception {
        TestPlHide plHide = new TestPlHide("groups: {}");
        PluginMessageHandler<Object> handler = new PluginMessageHandler<>(plHide) {
            public void requestTabcompletions(Object player) { }
        };
        HashMap<String, List<String>> commands = new HashMap<>();
        commands.put("worldedit", List.of("/wand", "/set"));
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(map)) {
            out.writeObject(commands);
        }
        byte[] all = map.toByteArray();
        int half = all.length / 2;
        handler.onMessageReceive(message(Arrays.copyOfRange(all, 0, half), "plugin_commands", "id1", "l:2", "i:0"));
        assertEquals(List.of(), PluginCommandsInfo.getCommands("WorldEdit"));
        handler.onMessageReceive(message(Arrays.copyOfRange(all, half, all.length), "plugin_commands", "id1", "i:1"));
        assertEquals(List.of("/wand", "/set"), PluginCommandsInfo.getCommands("WorldEdit"));

        TestPlHide.Player player = new TestPlHide.Player("lobby");
        plHide.getPlayerManager().registerPlayer(player);
        handler.onMessageReceive(message(new byte[0], "group_update", player.uuid.toString()));
        assertEquals(1, player.groupUpdates);
    }
}
