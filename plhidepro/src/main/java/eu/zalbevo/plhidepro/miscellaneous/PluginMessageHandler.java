/*
 * Decodes the messages a backend server sends. A "plugin_commands" message is one chunk of a
 * serialized map of plug-in commands. Chunks are collected per message id; once as many have
 * arrived as the first chunk announced, they are joined in index order, deserialized and handed to
 * PluginCommandsInfo. A "group_update" message names a player whose group is worked out again.
 * Both maps are guarded by the synchronized receive method.
 */
package eu.zalbevo.plhidepro.miscellaneous;

import eu.zalbevo.plhidepro.PlHidePlayerManagerImpl;
import eu.zalbevo.plhidepro.PlHidePro;
import eu.zalbevo.plhidepro.util.PluginCommandsInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Proxy side of the "plhidepro:tab" channel: reads what spigot.miscellaneous.PluginMessageHandler
 * sends from the backend.
 */
public abstract class PluginMessageHandler<P> {

    private final PlHidePro plHide;
    // Chunks of the serialized plug-in commands, by message id and then by index
    private final Map<String, TreeMap<Integer, byte[]>> chunks = new HashMap<>();
    /**
     * The expected chunk count per id, taken from the first chunk's "l:" part.
     */
    private final Map<String, Integer> chunkCounts = new HashMap<>();

    public PluginMessageHandler(PlHidePro plHide) {
        this.plHide = plHide;
    }

    public synchronized void onMessageReceive(byte[] data) {
        // Each message starts with an object-stream header and a UTF type tag; any other type is
        // read and then ignored.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            String type = in.readUTF();
            if (type.equals("plugin_commands")) {
                String id = in.readUTF();
                String part = in.readUTF();
                // Only the first chunk carries the count "l:<n>"; every chunk carries "i:<index>"
                if (part.startsWith("l:")) {
                    // The count may arrive after other chunks; the size check below then runs on
                    // this chunk's arrival.
                    chunkCounts.put(id, Integer.parseInt(part.substring(2)));
                    part = in.readUTF();
                }
                // The number after "i:" is the TreeMap key, so chunks that arrive out of order are
                // still joined by index; a repeated index replaces the earlier bytes and does not
                // raise the size.
                chunks.computeIfAbsent(id, k -> new TreeMap<>()).put(Integer.parseInt(part.substring(2)), in.readAllBytes());
                // With no known count, getOrDefault gives -1, which no size matches. Example: with
                // l:3, chunks arriving as 0, 2, 1 complete on the third arrival.
                if (chunks.get(id).size() == chunkCounts.getOrDefault(id, -1)) storePluginCommands(id);
            } else if (type.equals("group_update")) {
                UUID uuid = UUID.fromString(in.readUTF());
                PlHidePlayerManagerImpl manager = plHide.getPlayerManager();
                if (manager.isRegistered(uuid)) manager.getPlHidePlayer(uuid).updateGroup();
            }
        } catch (IOException | RuntimeException e) {
            // A malformed message, such as a non-numeric index, is logged and dropped; chunks
            // already stored for its id stay.
            plHide.getLogger().error("Could not read a plugin message: " + e);
        }
    }

    @SuppressWarnings("unchecked")
    private void storePluginCommands(String id) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // TreeMap values come in ascending index order, which restores the byte order; removing
        // both entries frees the id for reuse.
        for (byte[] chunk : chunks.remove(id).values()) bytes.write(chunk);
        chunkCounts.remove(id);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            ((HashMap<String, List<String>>) in.readObject()).forEach(PluginCommandsInfo::addCommands);
        } catch (ClassNotFoundException e) {
            // Wrapped so the caller's single handler logs it.
            throw new IOException(e);
        }
        plHide.getLogger().debug("Received the plugin commands from the server");
    }

    /**
     * Each platform subclass supplies its own way of asking for tab completions.
     */
    public abstract void requestTabcompletions(P player);
}
