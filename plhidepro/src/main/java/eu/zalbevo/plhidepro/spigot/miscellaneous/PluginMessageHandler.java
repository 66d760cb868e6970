/*
 * Exchanges Java-serialized messages with a proxy over the "plhidepro:tab" plugin channel, always
 * sent through an online player's connection. Outgoing, it serializes the plugin-command map and
 * sends it in indexed chunks that share one generated ID, and it also sends group-update requests.
 * Incoming, a "suggestion_packet" that names an online player makes that player's command list
 * refresh. A repeating asynchronous task sends the map once a player is online, retries with
 * growing delays while none is, and cancels itself after a successful send.
 */
package eu.zalbevo.plhidepro.spigot.miscellaneous;

import eu.zalbevo.plhidepro.spigot.PlHideProSpigot;
import eu.zalbevo.plhidepro.util.PluginCommandsInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

public class PluginMessageHandler implements PluginMessageListener {

    //The plugin info will be sent in chunks with the identifier 'plugin_commands' and the byte array data
    private final PlHideProSpigot plhide;
    /**
     * Handle to the repeating send task; it is null before the start and again after a successful
     * send.
     */
    private BukkitTask task;

    public PluginMessageHandler(PlHideProSpigot plhide) {
        this.plhide = plhide;
    }

    /**
     * Manage incoming plugin messages
     * @param channel Channel
     * @param player Player the message was received over
     * @param message message
     */
    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player player, @NotNull byte[] message) {
        ByteArrayInputStream bais = new ByteArrayInputStream(message);
        // Every message must begin with an object-stream header and a writeUTF type tag; malformed
        // bytes end in an IOException, which is only printed.
        try(ObjectInputStream ois = new ObjectInputStream(bais)) {
            String type = ois.readUTF();
            if(type.equals("suggestion_packet")) {
                if(plhide.isLegacy()) return;
                // The player name is optional; without it nothing is refreshed.
                if(ois.available() > 0) {
                    String playerName = ois.readUTF();
                    Player p = Bukkit.getPlayer(playerName);
                    if(p != null) {
                        plhide.getLogger().debug("Updated command for " + playerName);
                        p.updateCommands();
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the plugin information to the proxy.
     * @param sendTo Player to send the message over
     */
    public void sendPluginCommands(Player sendTo) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String id = generateID(sendTo);

        // Each chunk message holds a fresh stream header, "plugin_commands", the ID, "l:<count>"
        // in the first chunk only, "i:<index>", and then the raw chunk bytes. Example: a
        // 70000-byte map gives chunks of 31000, 31000 and 8000 bytes, indexed i:0 to i:2, with l:3
        // on the first.
        try(ByteArrayOutputStream baosChunk = new ByteArrayOutputStream(); ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(PluginCommandsInfo.getPluginCommandsHashMap());
            baos.flush();
            // 31000 leaves room for the header fields under Bukkit's plugin message size limit of
            // 32766 bytes.
            List<byte[]> chunks = splitByteArray(baos.toByteArray(), 31000);
            boolean first = true;
            int i = 0;
            ObjectOutputStream os = new ObjectOutputStream(baosChunk);
            for(byte[] chunk : chunks) {
                os.writeUTF("plugin_commands");
                os.writeUTF(id);
                if(first) {
                    os.writeUTF("l:" + chunks.size());
                    first = false;
                }
                os.writeUTF("i:" + i++);
                os.flush();
                os.write(chunk);
                os.flush();
                sendTo.sendPluginMessage(plhide.getPlugin(), "plhidepro:tab", baosChunk.toByteArray());

                baosChunk.reset();
                os = new ObjectOutputStream(baosChunk);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendUpdateGroupRequest(Player sendTo) {
        try(ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // A single message: the type tag followed by the player's UUID as a string.
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeUTF("group_update");
            oos.writeUTF(sendTo.getUniqueId().toString());
            oos.flush();

            sendTo.sendPluginMessage(plhide.getPlugin(), "plhidepro:tab", baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static List<byte[]> splitByteArray(byte[] data, int chunkSize) {
        final int length = data.length;
        // Example: 62001 bytes with a chunk size of 31000 gives 3 parts, the last holding 1 byte;
        // an empty array gives no chunks.
        final int parts = (int)Math.ceil(length / (double)chunkSize);

        int from = 0;
        List<byte[]> chunks = new ArrayList<>();
        for(int part = 0; part < parts; part++) {
            chunks.add(Arrays.copyOfRange(data, from, Math.min(length, from + chunkSize)));
            from += chunkSize;
        }

        return chunks;
    }

    private static String generateID(Player player) {
        long timestamp = System.currentTimeMillis();
        // The random part lies between 0 and 9999, and the UUID keeps IDs from different players
        // apart.
        int random = (int)(Math.random()*10000);

        //Current timestamp + random number + player uuid
        return timestamp + "-" + random + "-" + player.getUniqueId();
    }

    public void startPluginCommandsTask() {
        // A second start throws; after a successful send the field is null again, so the task can
        // be started anew.
        if(task != null) throw new IllegalStateException("Task is already started");

        // Runs immediately and then every 144000 ticks, which is two hours at 20 ticks per second.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plhide.getPlugin(), new RetryRunnable(), 0, 2 * 60 * 60 * 20);
    }

    public void disableTask() {
        if(task != null) {
            task.cancel();
        }
    }

    /**
     * Each retry is a new one-shot RetryRunnable that carries the count so far, separate from the
     * repeating timer.
     */
    private class RetryRunnable implements Runnable {
        private int tries;


        public RetryRunnable() {
            this(0);
        }

        public RetryRunnable(int tries) {
            this.tries = tries;
        }

        @Override
        public void run() {
            Collection<? extends Player> players = Bukkit.getOnlinePlayers();
            if(players.isEmpty()) {
                if(tries < 10) {
                    tries++;
                    // Example: tries 1 waits 600 ticks (30 s) and tries 3 waits 1800 ticks (90 s);
                    // from tries 4 on the wait is capped at 2400 ticks (120 s), and after ten
                    // retries it stops.
                    long nextTry = Math.min(2*60*20, tries * 30*20);
                    plhide.getLogger().debug("[Messenger] Can't send data to the Proxy. Retrying in " + (nextTry/20) + " seconds");
                    Bukkit.getScheduler().runTaskLaterAsynchronously(plhide.getPlugin(), new RetryRunnable(tries), nextTry);
                } else {
                    plhide.getLogger().debug("[Messenger] Couldn't send data to the Proxy. Stop sending");
                }
                return;
            }
            // The first online player's connection carries the data, and no reply from the proxy
            // is awaited before the send counts as done.
            Player p = players.stream().findFirst().get();
            sendPluginCommands(p);
            // Stops the repeating timer, so the map is sent again only if startPluginCommandsTask
            // is called again.
            task.cancel();
            task = null;
            plhide.getLogger().debug("[Messenger] Plugin-data successfully sent");
        }
    }
}
