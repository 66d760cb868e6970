/*
 * Bridges the proxy and backend servers over the "plhidepro:tab" plugin-message channel. Messages
 * on that channel are cancelled, and those sent by a backend server are passed to the inherited
 * receive logic on an async scheduler task. requestTabcompletions sends the player's current
 * server a "suggestion_packet" request naming that player.
 */
package eu.zalbevo.plhidepro.bungee.miscellaneous;

import eu.zalbevo.plhidepro.bungee.PlHideProBungee;
import eu.zalbevo.plhidepro.miscellaneous.PluginMessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class BungeePluginMessageHandler extends PluginMessageHandler<ProxiedPlayer> implements Listener {

    private final PlHideProBungee plHide;

    public BungeePluginMessageHandler(PlHideProBungee pl) {
        super(pl);
        plHide = pl;
    }

    @EventHandler
    public void onMessage(PluginMessageEvent e) {
        if (!e.getTag().equals("plhidepro:tab")) return;
        e.setCancelled(true);
        // Only the backend server's messages are handled; a client's are dropped unread.
        if (!(e.getSender() instanceof Server)) return;

        // The payload is handled on a proxy scheduler thread, not on the event's thread.
        plHide.getPlugin()
                .getProxy()
                .getScheduler()
                .runAsync(plHide.getPlugin(), () -> super.onMessageReceive(e.getData()));
    }

    @Override
    public void requestTabcompletions(ProxiedPlayer player) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Both strings use ObjectOutputStream.writeUTF, so the receiver must read them with an
        // ObjectInputStream in this order: request type, then player name.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeUTF("suggestion_packet");
            out.writeUTF(player.getName());
            // ObjectOutputStream buffers block data internally, so without this flush toByteArray
            // would not yet hold the two strings.
            out.flush();

            player.getServer().getInfo().sendData("plhidepro:tab", bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
